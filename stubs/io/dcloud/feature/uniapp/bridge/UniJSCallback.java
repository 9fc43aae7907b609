// Stand-in for the uni-app host runtime, which no registry serves: just what this plug-in calls.
package io.dcloud.feature.uniapp.bridge;

/**
 * A JS function handed to a module method. The host implements it.
 */
public interface UniJSCallback {
    /**
     * Calls the JS function and keeps it for later calls.
     */
    void invokeAndKeepAlive(Object data);
}
