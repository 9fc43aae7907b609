package com.web.devplugin.step.inter;

import android.hardware.SensorEvent;

/**
 * Receives a sensor event with its step count, the shape RunningModule's callback has.
 */
public interface UniAppCallback {
    void invoke(SensorEvent event, long step);
}
