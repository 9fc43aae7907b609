/*
 * Checks RunningModule and its RunningService on an AndroidHost. When the step-counter listener is
 * registered, its raw value is expected to reach JS with the same timestamp, type and token fields
 * as StepModule sends. Steps that arrive before JS hands over a callback are expected to be
 * dropped. With only an accelerometer, steps are expected from the fifth close step on. Once 20
 * listener steps arrive, the service is expected to switch to accelerometer counting. Stopping is
 * expected to destroy the service, unbind it and remove its sensor listeners.
 */
package com.web.devplugin.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.alibaba.fastjson.JSONObject;
import com.web.devplugin.AndroidHost;
import com.web.devplugin.step.service.RunningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RunningModuleTest {
    private final AndroidHost host = new AndroidHost();
    private final AndroidHost.Js js = new AndroidHost.Js();
    private final RunningModule module = host.module(new RunningModule());

    @Test
    public void startSendsTheStepCounterValueToJs() throws Exception {
        host.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        host.addSensor(Sensor.TYPE_STEP_COUNTER);
        module.startRunning(null, js);

        // The counter values 300 and 301 should come back as the step field unchanged.
        SensorEvent first = host.send(Sensor.TYPE_STEP_COUNTER, 5_000_000L, 300f);
        SensorEvent second = host.send(Sensor.TYPE_STEP_COUNTER, 6_000_000L, 301f);

        assertEquals(List.of(StepModuleTest.expected(first, 300), StepModuleTest.expected(second, 301)),
                js.received);
    }

    @Test
    public void stepsBeforeJsHandsACallbackAreDropped() throws Exception {
        host.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        host.addSensor(Sensor.TYPE_STEP_COUNTER);
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        // Android connects a bound service later than it starts it, so steps can come first.
        host.startService(new Intent(host, RunningService.class));
        host.walk(5);
        // A null callback leaves the service with no JS function, so the counter value 300 is
        // dropped.
        module.startRunning(null, null);
        host.send(Sensor.TYPE_STEP_COUNTER, 5_000_000L, 300f);
        // Only once this callback is handed over do steps reach JS, so only 301 arrives.
        module.startRunning(null, js);
        SensorEvent step = host.send(Sensor.TYPE_STEP_COUNTER, 6_000_000L, 301f);

        assertEquals(List.of(StepModuleTest.expected(step, 301)), js.received);
    }

    @Test
    public void stopStopsAndUnbindsTheService() {
        host.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        host.addSensor(Sensor.TYPE_STEP_COUNTER);
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        module.startRunning(null, js);
        module.stopRunning(null, null);

        assertNull(host.service(RunningService.class));
        assertFalse(host.isBound(module.connection));
        assertTrue(host.sensors().getListeners().isEmpty());
        // A second stop must not throw, although the host's unbindService throws for a connection
        // that is not bound, so the module must not unbind twice.
        module.stopRunning(null, null);
    }

    @Test
    public void withoutStepCounterStepsCountFromTheFifthCloseStep() {
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        module.startRunning(null, js);

        // Four close steps do not complete the run of five, so nothing is sent.
        host.walk(4);
        assertTrue(js.received.isEmpty());
        host.walk(2);
        // The fifth step is reported as 1 and the sixth as 2.
        assertEquals(List.of(1L, 2L), js.values("step"));

        // A pause over 2 s restarts the listener's run of five.
        host.advance(2100);
        // After the pause, four steps stay silent and the fifth continues the count at 3 instead
        // of starting again at 1.
        host.walk(4);
        assertEquals(2, js.received.size());
        host.walk(1);
        assertEquals(List.of(1L, 2L, 3L), js.values("step"));
    }

    @Test
    public void twentyListenerStepsSwitchFromTheStepCounterToTheAccelerometer() {
        host.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        host.addSensor(Sensor.TYPE_STEP_COUNTER);
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        module.startRunning(null, js);

        // Five steps open the listener's run, and the service then waits for 20 of them.
        host.walk(14);
        host.advance(2100);
        host.walk(23);
        assertTrue(js.received.isEmpty());
        host.walk(1);
        // The single value that JS receives at the switch is 21.
        assertEquals(List.of(21L), js.values("step"));
    }
}
