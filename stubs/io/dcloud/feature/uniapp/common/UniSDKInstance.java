// Stand-in for the uni-app host runtime, which no registry serves: just what this plug-in calls.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * The page instance that the host hands each module, holding the Android context it runs in.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
