/*
 * Listens to the default accelerometer and passes on the events that
 * StepCounterUtil.simpleCompleteStep accepts. An event is passed on only after five accepted
 * events have arrived with no gap over 2000 ms between them. registerListener must run before
 * events flow, and setCallback before any are forwarded; unregisterListener stops delivery.
 */
package com.web.devplugin.step.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

import com.web.devplugin.step.inter.RunningCallback;
import com.web.devplugin.step.util.StepCounterUtil;

public class AccelerometerListener implements SensorEventListener {
    private final Context context;
    private RunningCallback runningCallback;
    private SensorManager sensorManager;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Guards unregisterListener so sensorManager is only used after a successful registration.
     */
    private boolean isRegister = false;

    private int bufferStep = 0;
    private final int bufferFinishedStep = 5;
    private long bufferTimestamp = 0;
    private boolean bufferFinished = false;


    public AccelerometerListener(Context context) {
        this.context = context;
    }

    public void setCallback(RunningCallback runningCallback) {
        this.runningCallback = runningCallback;
    }

    /**
     * Returns false and registers nothing if the device has no accelerometer.
     */
    public boolean registerListener() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            isRegister = true;
            Log.i("AccelerometerListener", "registerListener: " + isRegister);
        } else {
            isRegister = false;
        }
        return isRegister;
    }


    public void unregisterListener() {
        if (isRegister) {
            // Removes this listener from all its sensors at once.
            sensorManager.unregisterListener(this);
            isRegister = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerHandle(event);
        } else {
            Log.i("StepCounterListener", "other: " + event.sensor.getType());
        }
    }

    private void accelerometerHandle(SensorEvent event) {
        // Only accepted events reach the warm-up, so rejected readings neither count nor refresh
        // its 2000 ms timer.
        if (StepCounterUtil.simpleCompleteStep(event)) {
            bufferHandle();
            // Steps that finish the buffer before setCallback are not forwarded.
            if (bufferFinished && runningCallback != null) {
                runningCallback.onTheRun(event);
            }
        }
    }

    /**
     * Warm-up gate: the fifth call in a run sets bufferFinished, and a gap over 2000 ms since the
     * previous call restarts the run. E.g. accepted events at 0, 1, 2, 3 and 4 s forward the last
     * one, while the event after a 3 s pause starts a new run of five.
     */
    private void bufferHandle() {
        // 检测时间过长，刷新
        if (bufferTimestamp != 0 && System.currentTimeMillis() - bufferTimestamp > 2000) {
            bufferStep = 0;
            bufferFinished = false;
        }

        // 检测步数 ++
        if (!bufferFinished) {
            bufferStep++;
            if (bufferStep == bufferFinishedStep) {
                bufferFinished = true;
            }
        }

        // 刷新时间
        bufferTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }
}
