/*
 * Listens to the hardware step counter and forwards each of its events to a RunningCallback.
 * registerListener checks the platform permission and the sensor's presence and reports whether
 * listening started; calling it again first drops the old registration. Events that arrive while
 * no callback is set are ignored.
 */
package com.web.devplugin.step.listener;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.web.devplugin.step.inter.RunningCallback;

public class StepCounterListener implements SensorEventListener {
    private final Context context;

    private RunningCallback runningCallback;
    private SensorManager sensorManager;
    private boolean isRegister = false;


    public StepCounterListener(Context context) {
        this.context = context;
    }

    public void setCallback(RunningCallback runningCallback) {
        this.runningCallback = runningCallback;
    }

    public boolean registerListener() {
        // Drops the old registration first, so each call leaves one registration.
        if (isRegister) {
            unregisterListener();
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // From Android 10, without ACTIVITY_RECOGNITION granted, returns false and registers
        // nothing. Older versions have no such permission. No permission is requested here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // With no step counter sensor the result is false, and this listener delivers no
            // events.
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                isRegister = true;
                Log.i("StepCounterListener", "registerListener: " + isRegister);
            } else {
                isRegister = false;
            }
        } else {
            isRegister = false;
        }

        return isRegister;
    }

    public void unregisterListener() {
        if (isRegister) {
            // Removes this listener from every sensor it was registered on.
            sensorManager.unregisterListener(this);
            isRegister = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The step counter reports a running total in values[0], so a dropped event loses no steps
        // from later readings.
        if (runningCallback == null) {
            return;
        }

        // Only step counter events are forwarded; any other type is just logged.
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            Log.i("StepCounterListener", "TYPE_STEP_COUNTER: " + event.values[0]);
            runningCallback.onTheRun(event);
        } else {
            Log.i("StepCounterListener", "orther: " + event.sensor.getType());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }
}
