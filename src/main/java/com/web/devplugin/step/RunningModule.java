/*
 * Exposes step tracking to uni-app JavaScript through RunningService. startRunning starts and
 * binds the service and stores the JS callback. Once the binding connects, a callback registered
 * with the service turns each reported event and step count into JSON with a SHA-256 token and
 * sends it to JS. stopRunning stops the service and unbinds only if a binding is live. The service
 * connection and the stored JS callback are the state the two methods share.
 */
package com.web.devplugin.step;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorEvent;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.web.devplugin.step.service.RunningService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RunningModule extends UniModule {

    private UniJSCallback callback;
    private boolean isBound = false;
    /**
     * isBound tells stopRunning whether unbindService is due; it is set on connect and cleared on
     * disconnect or stop.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBound = true;
            RunningService.MyBinder binder = (RunningService.MyBinder) service;
            RunningService runningService = binder.getService();
            runningService.registerCallback(this::callback);
        }

        private void callback(SensorEvent event, long step) {
            JSONObject data = new JSONObject();
            data.put("step", step);
            data.put("timestamp", event.timestamp);
            data.put("type", event.sensor.getType());
            // The parentheses make this a long sum before string conversion: timestamp 1000, type
            // 19, step 5 give "1024", which is then hashed.
            String temp = "" + (event.timestamp + event.sensor.getType() + step);
            data.put("token", getSHA256StrJava(temp));
            // invokeAndKeepAlive lets the same JS callback receive every later step, not just the
            // first one. Steps before startRunning stores a callback are dropped.
            if (callback != null) {
                callback.invokeAndKeepAlive(data);
            }
            Log.i("RunningModule", "callback: " + data);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    @UniJSMethod
    public void startRunning(JSONObject options, UniJSCallback callback) {
        Log.v(getClass().getSimpleName(), "startRunning");
        Intent intent = new Intent(mUniSDKInstance.getContext(), RunningService.class);
        // Starting as well as binding keeps the service running after unbind until stopRunning
        // calls stopService.
        mUniSDKInstance.getContext().startService(intent);
        mUniSDKInstance.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // A null callback keeps the earlier stored one, so later steps still reach it.
        if (callback != null) {
            this.callback = callback;
        }
    }


    @UniJSMethod
    public void stopRunning(JSONObject options, UniJSCallback callback) {
        Log.v(getClass().getSimpleName(), "stopRunning");
        Intent intent = new Intent(mUniSDKInstance.getContext(), RunningService.class);
        mUniSDKInstance.getContext().stopService(intent);
        // unbindService on a connection that is not bound throws, hence the isBound check.
        if (isBound) {
            mUniSDKInstance.getContext().unbindService(connection);
            this.isBound = false;
        }
    }

    /**
     * Returns 64 lowercase hex characters, or an empty string if SHA-256 is unavailable.
     */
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

    private String byte2Hex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        String temp = null;
        for (byte aByte : bytes) {
            // Masking with 0xFF stops sign extension: byte -1 becomes "ff", not "ffffffff"; a
            // single digit such as "a" is padded to "0a" below.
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
