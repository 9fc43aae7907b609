/*
 * Checks StepModule and its StepService on an AndroidHost. expected builds the JSON that JS should
 * receive for a step, including its SHA-256 token, and RunningModuleTest reuses it. The tests
 * cover raw step-counter values being passed through, stopping that both stops and unbinds the
 * service, and accelerometer steps reaching JS from the fifth close step.
 */
package com.web.devplugin.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.alibaba.fastjson.JSONObject;
import com.web.devplugin.AndroidHost;
import com.web.devplugin.step.service.StepService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepModuleTest {
    private final AndroidHost host = new AndroidHost();
    private final AndroidHost.Js js = new AndroidHost.Js();
    private final StepModule module = host.module(new StepModule());

    /** What JS must receive for a step: the token is the SHA-256 hex of timestamp + type + step. */
    static JSONObject expected(SensorEvent event, long step) throws Exception {
        // For example, a timestamp of 1_000_000 plus type 19 (TYPE_STEP_COUNTER) plus step 1234
        // gives 1_001_253.
        long sum = event.timestamp + event.sensor.getType() + step;
        // The sum is hashed as its decimal text in UTF-8.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(("" + sum).getBytes(StandardCharsets.UTF_8));
        JSONObject data = new JSONObject();
        data.put("step", step);
        data.put("timestamp", event.timestamp);
        data.put("type", event.sensor.getType());
        // HexFormat.of() writes lowercase hex, 64 characters for the 32-byte digest.
        data.put("token", HexFormat.of().formatHex(hash));
        return data;
    }

    @Test
    public void startSendsTheStepCounterValueToJs() throws Exception {
        host.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        host.addSensor(Sensor.TYPE_STEP_COUNTER);
        module.startRunning(null, js);

        SensorEvent first = host.send(Sensor.TYPE_STEP_COUNTER, 1_000_000L, 1234f);
        SensorEvent second = host.send(Sensor.TYPE_STEP_COUNTER, 2_000_000L, 1236f);

        // Each counter reading passes through unchanged as the step, not as a difference from the
        // last one.
        assertEquals(List.of(expected(first, 1234), expected(second, 1236)), js.received);
    }

    @Test
    public void stopStopsAndUnbindsTheService() {
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        module.startRunning(null, js);
        module.stopRunning(null, null);

        assertNull(host.service(StepService.class));
        assertFalse(host.isBound(module.connection));
        assertTrue(host.sensors().getListeners().isEmpty());
        // A second stop must not throw, although the service is already gone and unbound.
        module.stopRunning(null, null);
    }

    @Test
    public void accelerometerStepsReachJsFromTheFifthCloseStep() {
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        module.startRunning(null, js);

        host.walk(4);
        assertTrue(js.received.isEmpty());
        host.walk(2);
        // The fifth and sixth close steps are reported as 2 and 3, one more than RunningModule
        // reports for the same walk.
        assertEquals(List.of(2L, 3L), js.values("step"));

        // A pause over 2 s restarts the run of five.
        host.advance(2100);
        host.walk(4);
        // After the pause, four steps send nothing, and the fifth continues at 4.
        assertEquals(2, js.received.size());
        host.walk(1);
        assertEquals(List.of(2L, 3L, 4L), js.values("step"));
    }
}
