/*
 * Starts StepCounterService through StepCounterModule on an AndroidHost and checks what reaches JS
 * and the shared preferences. Accelerometer input comes in windows of 50 samples, each of which
 * isAdd may count as one step. The service should count under the uid from the options, or under
 * the uid saved in baseInfo when it is restarted with no intent. Stopping should leave no sensor
 * listener or broadcast receiver behind. The last test drives StepCounterUtil.isAdd directly to
 * pin down its rules.
 */
package com.web.devplugin.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;

import com.alibaba.fastjson.JSONObject;
import com.web.devplugin.AndroidHost;
import com.web.devplugin.face.service.StepCounterService;
import com.web.devplugin.face.util.StepCounterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepCounterModuleTest {
    private final AndroidHost host = new AndroidHost();
    private final AndroidHost.Js js = new AndroidHost.Js();
    /**
     * Declared after host, because host.module needs the host to exist.
     */
    private final StepCounterModule module = host.module(new StepCounterModule());

    @Test
    public void accelerometerStepsReachJsAndTodaysCountUnderTheUid() {
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        // The count is expected in the preferences file named after this uid.
        module.startRunning(uid("u1"), js);

        fallingWindow();
        host.advance(300);
        // 300 ms exceeds the 250 ms that isAdd needs between two steps, so the second window
        // counts as well.
        fallingWindow();

        // Each step reaches JS as type plus value 1, and type 1 is the Sensor.TYPE_ACCELEROMETER
        // constant.
        assertEquals(List.of(step(1), step(1)), js.received);
        assertEquals(2, today("u1"));
    }

    @Test
    public void stepDetectorEventsReachJs() {
        host.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        host.addSensor(Sensor.TYPE_STEP_DETECTOR);
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        module.startRunning(uid("u1"), js);

        // The expected list holds only the detector step, so sending this event must not also
        // produce an accelerometer step.
        host.send(Sensor.TYPE_STEP_DETECTOR, 0, 1f);

        assertEquals(List.of(step(Sensor.TYPE_STEP_DETECTOR)), js.received);
    }

    @Test
    public void aRestartWithNoIntentCountsUnderTheSavedUid() {
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        module.startRunning(uid("u2"), js);
        module.stopRunning(null, null);

        // The system recreates a sticky service and starts it with no intent.
        Robolectric.setupService(StepCounterService.class).onStartCommand(null, 0, 2);
        fallingWindow();

        // The count lands under u2, the uid that the earlier start saved under baseInfo.
        assertEquals(1, today("u2"));
    }

    @Test
    public void stopUnregistersTheSensorsAndTheReceiver() {
        host.addSensor(Sensor.TYPE_ACCELEROMETER);
        module.startRunning(uid("u1"), js);
        module.stopRunning(null, null);

        assertTrue(host.sensors().getListeners().isEmpty());
        // The service's broadcast receiver must also have been unregistered on the application.
        assertTrue(shadowOf((Application) host.getApplicationContext()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void isAddCountsAFallingWindowOfFiftyWithAMeanOverTenOnce250MsApart() {
        host.advance(1000);
        // 25 samples of 25 followed by 25 of 5 fall from start to end, and their mean of 15 is
        // over ten, so this window counts.
        assertTrue(window(25f, 5f));
        // 250 ms have not passed since that step.
        assertFalse(window(25f, 5f));
        // 251 ms is just past the 250 ms gap.
        host.advance(251);
        // The window rises from 5 to 25 instead of falling, so it is refused even though its mean
        // is also 15.
        assertFalse(window(5f, 25f));
        // This window falls, but its mean of 9.5 is not over ten.
        assertFalse(window(12f, 7f));
        // The same falling window as the first counts again, so the refused windows did not count
        // as steps.
        assertTrue(window(25f, 5f));
    }

    /** Feeds 25 samples of each magnitude; the first 49 never count. Returns the 50th's answer. */
    private static boolean window(float first, float last) {
        for (int i = 0; i < 49; i++) {
            // Each of the first 49 calls must answer false; the first 25 samples take first and
            // the rest take last.
            assertFalse(StepCounterUtil.isAdd(0f, 0f, i < 25 ? first : last));
        }
        return StepCounterUtil.isAdd(0f, 0f, last);
    }

    /** Sends the accelerometer samples of one window that isAdd counts as a step. */
    private void fallingWindow() {
        for (int i = 0; i < 50; i++) {
            // The same shape as window(25f, 5f): 25 samples of 25, then 25 of 5, all with
            // timestamp 0.
            host.send(Sensor.TYPE_ACCELEROMETER, 0, 0f, 0f, i < 25 ? 25f : 5f);
        }
    }

    private static JSONObject uid(String uid) {
        JSONObject options = new JSONObject();
        options.put("uid", uid);
        return options;
    }

    private static JSONObject step(int type) {
        JSONObject data = new JSONObject();
        data.put("type", type);
        data.put("value", 1);
        return data;
    }

    private int today(String uid) {
        // The key is "today_" followed by the local date in yyyy-MM-dd form, read on the same day
        // as the steps.
        String key = "today_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return host.getSharedPreferences(uid, Context.MODE_PRIVATE).getInt(key, 0);
    }
}
