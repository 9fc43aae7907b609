/*
 * Exposes step tracking to uni-app JavaScript through StepService. startRunning starts and binds
 * the service and stores the JS callback. On connect, a StepCallback is registered that reads each
 * sensor event. Step-counter events are sent with the sensor's own count. Accelerometer events
 * first pass a five-event warm-up in bufferHandle, and after that each one raises a local counter.
 * Each result goes to JS as JSON with a SHA-256 token; stopRunning stops the service and unbinds
 * if bound.
 */
package com.web.devplugin.step;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.web.devplugin.step.inter.StepCallback;
import com.web.devplugin.step.service.StepService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StepModule extends UniModule {
    private UniJSCallback callback;
    private boolean isBound = false;
    /**
     * Starts at 1 and is raised before sending, so the first accelerometer step sent is 2; nothing
     * here resets it, stopRunning included.
     */
    private long tempStepCounter = 1;

    private int bufferStep = 0;
    /**
     * bufferHandle sets bufferFinished once bufferStep reaches this many events with no gap over
     * 2000 ms between them.
     */
    private int bufferFinishedStep = 5;
    private long bufferTimestamp = 0;
    private boolean bufferFinished = false;

    ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBound = true;
            StepService.MyBinder binder = (StepService.MyBinder) service;
            StepService stepService = binder.getService();
            stepService.registerCallback(new StepCallback() {
                @Override
                public void onStep(SensorEvent event) {
                    // While no JS callback is stored, events are dropped before bufferHandle, so
                    // they neither fill the warm-up nor count as steps.
                    if (callback != null) {
                        // Every accelerometer event after warm-up adds one to tempStepCounter; the
                        // first four events of a run are not sent and the fifth is the first
                        // counted.
                        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            // if TYPE_STEP_COUNTER is  not support
                            bufferHandle();
                            if (bufferFinished) {
                                tempStepCounter += 1;
                                callback(event, tempStepCounter);
                            }
                        } else if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                            // if TYPE_STEP_COUNTER is support
                            callback(event, (long) event.values[0]);
                        }
                    }
                }

                private void callback(SensorEvent event, long step) {
                    JSONObject data = new JSONObject();
                    data.put("step", step);
                    data.put("timestamp", event.timestamp);
                    data.put("type", event.sensor.getType());
                    // The sum is computed as a long first: timestamp 1000, type 1, step 2 hash the
                    // string "1003".
                    String temp = "" + (event.timestamp + event.sensor.getType() + step);
                    data.put("token", getSHA256StrJava(temp));
                    // callback here is the StepModule field, already checked non-null in onStep.
                    callback.invokeAndKeepAlive(data);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    @UniJSMethod
    public void startRunning(JSONObject options, UniJSCallback callback) {
        Log.v(getClass().getSimpleName(), "startRunning");
        Intent intent = new Intent(mUniSDKInstance.getContext(), StepService.class);
        mUniSDKInstance.getContext().startService(intent);
        // Starting as well as binding keeps the service alive after unbind until stopService.
        mUniSDKInstance.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (callback != null) {
            this.callback = callback;
        }
    }

    @UniJSMethod
    public void stopRunning(JSONObject options, UniJSCallback callback) {
        Log.v(getClass().getSimpleName(), "endRunning");
        Intent intent = new Intent(mUniSDKInstance.getContext(), StepService.class);
        mUniSDKInstance.getContext().stopService(intent);
        // unbindService on a connection that is not bound throws, hence the isBound check.
        if (isBound) {
            mUniSDKInstance.getContext().unbindService(connection);
            this.isBound = false;
        }
    }

    public String getSHA256StrJava(String str) {
        MessageDigest messageDigest;
        String encodeStr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(str.getBytes(StandardCharsets.UTF_8));
            encodeStr = byte2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encodeStr;
    }

    /**
     * Counts warm-up events: the fifth call in a run sets bufferFinished, and any gap over 2000 ms
     * since the previous call restarts the run at 1. E.g. calls at 0, 500, 1000, 1500 and 2000 ms
     * finish at the fifth; a call at 4500 ms resets and counts 1.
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
            // bufferStep stops rising once finished, so equality is hit exactly once per run.
            if (bufferStep == bufferFinishedStep) {
                bufferFinished = true;
            }
        }

        // 刷新时间
        bufferTimestamp = System.currentTimeMillis();
    }

    private String byte2Hex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        String temp = null;
        for (byte aByte : bytes) {
            // The 0xFF mask turns negative bytes into 0 to 255, so -1 gives "ff".
            temp = Integer.toHexString(aByte & 0xFF);
            if (temp.length() == 1) {
                //得到一位的进行补0操作
                stringBuilder.append("0");
            }
            stringBuilder.append(temp);
        }
        return stringBuilder.toString();
    }
}
