// Stand-in for the uni-app host runtime, which no registry serves: just what this plug-in calls.
package io.dcloud.feature.uniapp.common;

/**
 * Base of the modules that JS calls. The host creates a module and sets mUniSDKInstance before
 * any of its methods runs.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
