/*
 * Receives broadcasts but ignores them, since onReceive has an empty body and delivered intents
 * trigger nothing.
 */
package com.web.devplugin.face.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RunningBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
