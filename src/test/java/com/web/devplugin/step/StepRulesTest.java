/*
 * Checks the step rules underneath the step package's services. StepService is expected to stay
 * silent for 18 close steps, deliver 19 callbacks at once on the 19th, and then send one callback
 * per step. Neither the service nor StepCounterListener is expected to register for the step
 * counter without ACTIVITY_RECOGNITION. StepCounterUtil.simpleCompleteStep is expected to need a z
 * reading over 10.5 and more than 350 ms since the last step it counted.
 */
package com.web.devplugin.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.web.devplugin.AndroidHost;
import com.web.devplugin.step.listener.StepCounterListener;
import com.web.devplugin.step.service.StepService;
import com.web.devplugin.step.util.StepCounterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StepRulesTest {
    private final AndroidHost host = new AndroidHost();

    @Test
    public void stepServiceReplaysNineteenCloseStepsThenCountsEachOne() {
        host.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        host.addSensor(Sensor.TYPE_STEP_COUNTER);
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        // Started without a module, so the callback below is the service's only listener.
        host.startService(new Intent(host, StepService.class));
        AtomicInteger onStep = new AtomicInteger();
        // Counts the callback's calls.
        host.service(StepService.class).registerCallback(event -> onStep.incrementAndGet());

        // A pause over 2 s restarts the run.
        host.walk(10);
        host.advance(2100);
        // Eighteen steps after the pause stay silent; the ten steps before it do not carry over.
        host.walk(18);
        assertEquals(0, onStep.get());
        host.walk(1);
        // The 19th step delivers all 19 callbacks at once.
        assertEquals(19, onStep.get());
        host.walk(1);
        // From then on, each step gives exactly one callback.
        assertEquals(20, onStep.get());
    }

    @Test
    public void noStepCounterIsRegisteredWithoutActivityRecognition() {
        host.addSensor(Sensor.TYPE_STEP_COUNTER);
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor counter = ((SensorManager) host.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        host.startService(new Intent(host, StepService.class));
        StepService service = host.service(StepService.class);
        StepCounterListener listener = new StepCounterListener(host);

        // Without the permission, the service has registered no step-counter listener.
        assertFalse(host.sensors().hasListener(service, counter));
        // registerListener answers false when it cannot register.
        assertFalse(listener.registerListener());

        host.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        // The same listener registers once the permission is granted.
        assertTrue(listener.registerListener());
        assertTrue(host.sensors().hasListener(listener, counter));
    }

    @Test
    public void simpleCompleteStepNeedsOverTenAndAHalfAnd350Ms() {
        host.advance(1000);
        // 10.4 is under 10.5, so this reading is refused and does not start the 350 ms gap.
        assertFalse(StepCounterUtil.simpleCompleteStep(acceleration(10.4f)));
        assertTrue(StepCounterUtil.simpleCompleteStep(acceleration(10.6f)));
        host.advance(350);
        // Exactly 350 ms after the last counted step is still too soon.
        assertFalse(StepCounterUtil.simpleCompleteStep(acceleration(12f)));
        host.advance(1);
        // 351 ms after the last counted step, the reading counts.
        assertTrue(StepCounterUtil.simpleCompleteStep(acceleration(12f)));
    }

    private static SensorEvent acceleration(float z) {
        // No timestamp is set on these events, so the 350 ms gap is driven only by the host clock
        // that advance moves.
        return SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0f, 0f, z}).build();
    }
}
