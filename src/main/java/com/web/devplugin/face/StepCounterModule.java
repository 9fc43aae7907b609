package com.web.devplugin.face;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.web.devplugin.face.service.StepCounterService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Exposes JS methods that start and stop StepCounterService, which sends each step to the JS
 * callback stored here.
 */
public class StepCounterModule extends UniModule {

    @UniJSMethod
    public void startRunning(JSONObject options, UniJSCallback callback) {
        Log.v(getClass().getSimpleName(), "startRunning");
        Context context = mUniSDKInstance.getContext();
        // A null callback keeps the one stored by an earlier call.
        if (callback != null) {
            StepCounterService.uniJSCallback = callback;
        }
        Intent intent = new Intent(context, StepCounterService.class);
        String uid = options != null ? options.getString("uid") : null;
        // The service reads baseInfo's uid when it is restarted with no intent.
        if (uid != null) {
            context.getSharedPreferences("baseInfo", Context.MODE_PRIVATE).edit().putString("uid", uid).apply();
            intent.putExtra("uid", uid);
        }
        context.startService(intent);
    }

    @UniJSMethod
    public void stopRunning(JSONObject options, UniJSCallback callback) {
        Log.v(getClass().getSimpleName(), "stopRunning");
        Context context = mUniSDKInstance.getContext();
        context.stopService(new Intent(context, StepCounterService.class));
    }
}
