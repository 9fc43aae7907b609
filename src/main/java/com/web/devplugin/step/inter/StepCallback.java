/*
 * Receives each sensor event from StepService; StepModule registers one to send steps.
 */
package com.web.devplugin.step.inter;

import android.hardware.SensorEvent;

public interface StepCallback {
    void onStep(SensorEvent event);
}
