/*
 * Runs as a foreground service that listens to the step counter and the accelerometer directly and
 * reports steps to a StepCallback. Step counter events are passed through, while accelerometer
 * peaks are either buffered to confirm a run or counted on their own. onCreate registers both
 * sensors, onStartCommand posts the ongoing notification, and a bound client supplies the callback
 * through MyBinder and registerCallback. isStepCounterSensor selects the mode: it becomes true
 * after a step counter event, and false when that sensor is missing or not permitted, or when a
 * buffered accelerometer run is flushed.
 */
package com.web.devplugin.step.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.web.devplugin.step.R;
import com.web.devplugin.step.inter.StepCallback;
import com.web.devplugin.step.listener.AccelerometerListener;
import com.web.devplugin.step.listener.StepCounterListener;
import com.web.devplugin.step.util.StepCounterUtil;

public class StepService extends Service implements SensorEventListener {

    private final String CHANNEL_ID = "StepCounterServiceChannel";
    private final int NOTIFICATION_ID = 1;

    private final IBinder mBinder = new MyBinder();
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Sensor stepCounterSensor;
    private Sensor accelerometerSensor;
    private SensorManager sensorManager;

    private StepCallback stepCallback;

    /**
     * While true, accelerometer steps are only buffered; while false, each one is reported.
     */
    private boolean isStepCounterSensor = true;
    private final int accelerometerIndexMax = 20;
    private int accelerometerIndex = 0;
    /**
     * Holds the millisecond time of each buffered accelerometer step. The flush happens at 19
     * entries, so the last of the 20 slots is never written.
     */
    private long[] accelerometerBuffer = new long[accelerometerIndexMax];
    private int accelerometerContinuousIndex = 0;
    /**
     * Accelerometer-mode steps counted before the step counter is registered again.
     */
    private int accelerometerContinuousSize = 20;

    private StepCounterListener stepCounterListener;
    private AccelerometerListener accelerometerListener;

    public void registerCallback(StepCallback stepCallback) {
        this.stepCallback = stepCallback;
    }

    public class MyBinder extends Binder {
        public StepService getService() {
            return StepService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.v(getClass().getSimpleName(), "onCreate");
        super.onCreate();
        // Both calls fetch sensorManager, which onDestroy later uses to unregister.
        accelerometerSensorListener();
        stepCounterSensorListener();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(getClass().getSimpleName(), "onStartCommand");

        // Runs on every start command so that CHANNEL_ID exists on Android 8.0+ before
        // startForeground posts the notification.
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_content))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true) // 添加这个属性来使通知始终可见
                .build());

        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // both sensors again through onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(getClass().getSimpleName(), "onDestroy");
        super.onDestroy();
        // unregisterListener(this) removes this service from every sensor it was registered for.
        // sensorManager is set whenever either sensor was found.
        if (stepCounterSensor != null || accelerometerSensor != null) {
            sensorManager.unregisterListener(this);
        }
        stopForeground(true);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Without a callback, events are discarded, so no buffering or mode change happens before
        // registerCallback.
        if (stepCallback == null) {
            return;
        }
        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_STEP_COUNTER:
                stepCounterHandle(sensorEvent);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                accelerometerHandle(sensorEvent);
                break;
        }
    }

    /**
     * Forwards the raw step counter event and returns to buffer mode, dropping any partly filled
     * accelerometer run.
     */
    private void stepCounterHandle(SensorEvent sensorEvent) {
        stepCallback.onStep(sensorEvent);
        isStepCounterSensor = true;
        accelerometerIndex = 0;

        Log.v(getClass().getSimpleName(), "TYPE_STEP_COUNTER");
    }

    /**
     * Only accelerometer events that StepCounterUtil.simpleCompleteStep accepts as a step go
     * further.
     */
    private void accelerometerHandle(SensorEvent sensorEvent) {
        if (StepCounterUtil.simpleCompleteStep(sensorEvent)) {
            Log.v(getClass().getSimpleName(), "up");

            if (isStepCounterSensor) {

                // A step more than 2000 ms after the previous buffered one starts a new run from
                // slot 0.
                if (accelerometerIndex > 0
                        && System.currentTimeMillis() - accelerometerBuffer[accelerometerIndex - 1] > 2000) {
                    accelerometerIndex = 0;
                }

                accelerometerBuffer[accelerometerIndex++] = System.currentTimeMillis();

                // After the 19th buffered step, the index is 19 and 19 + 1 equals 20. onStep then
                // fires 19 times, each with the current event, and the mode switches to direct
                // counting while the step counter is registered again.
                if (accelerometerIndex + 1 == accelerometerIndexMax) {
                    for (int i = 0; i < accelerometerIndex; i++) {
                        stepCallback.onStep(sensorEvent);
                    }
                    isStepCounterSensor = false;
                    accelerometerIndex = 0;
                    stepCounterSensorListener();
                }
            } else {
                // Each step is reported once; every 20th one registers the step counter again, and
                // that sensor's next event switches back to buffer mode through stepCounterHandle.
                stepCallback.onStep(sensorEvent);
                accelerometerContinuousIndex++;
                if (accelerometerContinuousIndex >= accelerometerContinuousSize) {
                    accelerometerContinuousIndex = 0;
                    stepCounterSensorListener();
                }
            }
        }
    }

    /**
     * Sets isStepCounterSensor to false when it cannot register, but leaves it unchanged after a
     * successful registration. True comes only from the initial value or a step counter event.
     */
    private void stepCounterSensorListener() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // From Android 10, without ACTIVITY_RECOGNITION the step counter is never registered, so
        // the accelerometer path counts steps directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            isStepCounterSensor = false;
            return;
        }
        stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounterSensor == null) {
            isStepCounterSensor = false;
            return;
        }
        // 注册监听器
        sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    /**
     * Without an accelerometer nothing is registered here, and no accelerometer steps are
     * produced.
     */
    private void accelerometerSensorListener() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometerSensor == null) {
            return;
        }
        // 注册监听器
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // 传感器精度变化时无需处理
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private void updateNotification(float stepsRun) {
        mBuilder.setContentTitle("" + StepCounterUtil.lastStepCount);
        mBuilder.setContentText(stepsRun + "");
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
