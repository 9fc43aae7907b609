package com.web.devplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the modules under Robolectric: startService creates the service it
 * names (once) and runs its start command, bindService hands that service's binder to the
 * connection, stopService destroys it. Sensor events come from the shadow SensorManager.
 */
public class AndroidHost extends ContextWrapper {
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ServiceConnection> connections = new ArrayList<>();
    private int startId;
    private static int hosts;

    public AndroidHost() {
        super(RuntimeEnvironment.getApplication());
        // The step gates keep their last step time in static fields across the tests of one
        // sandbox, while Robolectric sets its clock back for each: each host starts a day later.
        SystemClock.setCurrentTimeMillis(++hosts * 86_400_000L);
    }

    /** Moves the Android clock, which the app's System time reads. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void grant(String permission) {
        shadowOf((Application) getApplicationContext()).grantPermissions(permission);
    }

    /** Does what the uni-app host does with a module before JS calls it. */
    public <T extends UniModule> T module(T module) {
        module.mUniSDKInstance = new UniSDKInstance(this);
        return module;
    }

    public ShadowSensorManager sensors() {
        return shadowOf((SensorManager) getSystemService(Context.SENSOR_SERVICE));
    }

    /** Gives the device a sensor of this type. */
    public void addSensor(int type) {
        sensors().addSensor(ShadowSensor.newInstance(type));
    }

    /** Sends an event of the device's sensor of this type to the listeners registered for it. */
    public SensorEvent send(int type, long timestamp, float... values) {
        Sensor sensor = ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestamp).build();
        sensors().sendSensorEventToListeners(event, sensor);
        return event;
    }

    /** Takes steps 400 ms apart: accelerometer events of 12 m/s², which the step gates count. */
    public void walk(int steps) {
        for (int i = 0; i < steps; i++) {
            advance(400);
            send(Sensor.TYPE_ACCELEROMETER, SystemClock.elapsedRealtimeNanos(), 0f, 0f, 12f);
        }
    }

    /** The running service of this class, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(this, type));
        return controller == null ? null : type.cast(controller.get());
    }

    public boolean isBound(ServiceConnection connection) {
        return connections.contains(connection);
    }

    @Override
    public ComponentName startService(Intent intent) {
        created(intent).withIntent(intent).startCommand(0, ++startId);
        return intent.getComponent();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        connections.add(connection);
        connection.onServiceConnected(intent.getComponent(), created(intent).get().onBind(intent));
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        if (!connections.remove(connection)) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
    }

    @Override
    public boolean stopService(Intent intent) {
        ServiceController<? extends Service> controller = services.remove(intent.getComponent());
        if (controller != null) {
            controller.destroy();
        }
        return controller != null;
    }

    private ServiceController<? extends Service> created(Intent intent) {
        return services.computeIfAbsent(intent.getComponent(), name -> {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                return Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** A JS function as the host hands it to a module: it records what it receives. */
    public static class Js implements UniJSCallback {
        public final List<Object> received = new ArrayList<>();

        @Override
        public void invokeAndKeepAlive(Object data) {
            received.add(data);
        }

        /** The value under this key of each JSON received. */
        public List<Object> values(String key) {
            return received.stream().map(data -> ((JSONObject) data).get(key)).toList();
        }
    }
}
