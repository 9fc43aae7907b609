/*
 * Receives each sensor event that AccelerometerListener or StepCounterListener forwards.
 */
package com.web.devplugin.step.inter;

import android.hardware.SensorEvent;

public interface RunningCallback {
    void onTheRun(SensorEvent event);
}
