/*
 * Drives the plug-in's three modules one after another on a single AndroidHost, so they share its
 * granted permission, its sensors and its clock. Each module is handed a callback that prints what
 * it receives, fed step-counter, accelerometer or step-detector events, and then stopped before
 * the next module starts. Permission and sensors are set up before the first start, because the
 * services look up and register their sensor listeners when they start. The printed lines show,
 * module by module, what JS would receive.
 */
package com.web.devplugin;

import android.Manifest;
import android.hardware.Sensor;

import com.alibaba.fastjson.JSONObject;
import com.web.devplugin.face.StepCounterModule;
import com.web.devplugin.step.RunningModule;
import com.web.devplugin.step.StepModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The start, not a test: does uni-app's part for the plug-in's three modules on a Robolectric
 * device with a step counter, a step detector and an accelerometer, and prints what JS receives.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final AndroidHost host = new AndroidHost();

    @Test
    public void run() {
        // Granted first, because without ACTIVITY_RECOGNITION no step-counter listener is
        // registered (see StepRulesTest).
        host.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        host.addSensor(Sensor.TYPE_STEP_COUNTER);
        host.addSensor(Sensor.TYPE_STEP_DETECTOR);
        host.addSensor(Sensor.TYPE_ACCELEROMETER);

        StepModule step = host.module(new StepModule());
        step.startRunning(null, js("StepModule"));
        counter(5000, 5003);
        System.out.println("-- 20 accelerometer steps 400 ms apart");
        host.walk(20);
        // Stopping destroys the service and unregisters its listeners, so the next module's events
        // reach only the next module's service.
        step.stopRunning(null, null);

        RunningModule running = host.module(new RunningModule());
        running.startRunning(null, js("RunningModule"));
        counter(5004, 5006);
        System.out.println("-- 25 accelerometer steps 400 ms apart");
        host.walk(25);
        running.stopRunning(null, null);

        StepCounterModule face = host.module(new StepCounterModule());
        JSONObject options = new JSONObject();
        options.put("uid", "user-1");
        // The uid is saved under baseInfo and also passed to the service as an intent extra.
        face.startRunning(options, js("StepCounterModule"));
        System.out.println("-- 3 step-detector events");
        for (int i = 0; i < 3; i++) {
            // Timestamp 0 and value 1: each event should reach JS as a step-detector step of value
            // 1.
            host.send(Sensor.TYPE_STEP_DETECTOR, 0, 1f);
        }
        face.stopRunning(null, null);
    }

    private void counter(int from, int to) {
        System.out.println("-- step counter " + from + " to " + to);
        for (int value = from; value <= to; value++) {
            host.advance(1000);
            // The timestamp in nanoseconds tracks the value, e.g. 5000 gives 5_000_000_000 ns, so
            // no two events share a timestamp and so no two tokens are built from the same
            // timestamp.
            host.send(Sensor.TYPE_STEP_COUNTER, value * 1_000_000L, value);
        }
    }

    /**
     * The header prints when the callback is built, before startRunning runs, because the argument
     * is evaluated first.
     */
    private static UniJSCallback js(String module) {
        System.out.println("== " + module + ".startRunning");
        return data -> System.out.println("JS <- " + data);
    }
}
