/*
 * Decides from raw x, y, z readings whether a step occurred by collecting 50 acceleration
 * magnitudes and testing the full window. All state is static, so every caller shares one buffer,
 * index and last-step time.
 */
package com.web.devplugin.face.util;

public class StepCounterUtil {

    /**
     * 250,000,000 ns is 250 ms, the shortest gap allowed between two reported steps.
     */
    private static final int STEP_DELAY_NS = 250000000;
    private static final int ACCELEROMETER_BUFFER_SIZE = 50;
    private static final int STEP_THRESHOLD = 10;

    private static float[] accelerometerBuffer = new float[ACCELEROMETER_BUFFER_SIZE];
    private static int accelerometerIndex = 0;
    private static long lastStepTimeNs = 0;

    /**
     * 判断是否步数已经增加
     *
     * @param x x
     * @param y y
     * @param z z
     * @return boolean
     */
    public static boolean isAdd(float x, float y, float z) {
        long now = System.nanoTime();
        // Vector length of the reading, e.g. (3, 4, 0) gives 5.
        float sqrt = (float) Math.sqrt(x * x + y * y + z * z);
        accelerometerBuffer[accelerometerIndex++] = sqrt;
        if (accelerometerIndex == ACCELEROMETER_BUFFER_SIZE) {
            float sum = 0f;
            for (int i = 0; i < ACCELEROMETER_BUFFER_SIZE; i++) {
                sum += accelerometerBuffer[i];
            }
            float avg = sum / ACCELEROMETER_BUFFER_SIZE;
            // A step needs the window to start above its mean and end below it, e.g. first 12,
            // last 9, mean 11, with the mean over 10.
            if (accelerometerBuffer[0] > avg &&
                    accelerometerBuffer[ACCELEROMETER_BUFFER_SIZE - 1] < avg &&
                    now - lastStepTimeNs > STEP_DELAY_NS &&
                    avg > STEP_THRESHOLD
            ) {
                lastStepTimeNs = now;
                accelerometerIndex = 0;
                return true;
            }
            // Reset on a miss too, so windows never overlap and 49 of every 50 calls return false.
            accelerometerIndex = 0;
        }
        return false;
    }


}
