/*
 * Detects steps from accelerometer readings and turns step counter readings into increments,
 * keeping all state in static fields shared by every caller. The accelerometer checks gate on
 * acceleration magnitude and on a minimum time since the last accepted step. stepInr remembers the
 * last cumulative value and returns the difference. simpleCompleteStep and the deprecated isStep
 * share lastStepTime in milliseconds, while completeStep and isStep() share lastStepTimeNs.
 */
package com.web.devplugin.step.util;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * 步数计数
 */
public class StepCounterUtil {

    private static long lastStepTime = 0;
    private static long lastStepTimeNs = 0;
    private static final int ACCELEROMETER_BUFFER_SIZE = 50;
    private static float[] accelerometerBuffer = new float[ACCELEROMETER_BUFFER_SIZE];
    private static int accelerometerIndex = 0;
    private static final int STEP_DELAY = 350; // 两个有效步伐之间的毫秒间隔
    private static final int STEP_DELAY_NS = 340000000;
    private static final int STEP_THRESHOLD = 10; // 加速度阈值
    private static float lastAcceleration = 0;
    /**
     * Last step counter value stored by stepInr; zero means none has been seen yet.
     */
    public static int lastStepCount = 0;

    /**
     * 根据加速度大小与两步之间的间隔判断是否完成一步
     */
    public static boolean simpleCompleteStep(SensorEvent sensorEvent) {
        // For readings (0, 0, 11) the magnitude is 11, which is above 10.5, so a step is returned
        // if more than 350 ms passed since the last one. A device at rest reads about 9.8 from
        // gravity and stays below the threshold.
        float accelerationX = sensorEvent.values[0];
        float accelerationY = sensorEvent.values[1];
        float accelerationZ = sensorEvent.values[2];

        // 计算加速度的大小
        float acceleration = (float) Math.sqrt(accelerationX * accelerationX + accelerationY * accelerationY + accelerationZ * accelerationZ);

        // 检测跨步
        if (acceleration > 10.5) {
            if (System.currentTimeMillis() - lastStepTime > STEP_DELAY) {
                lastStepTime = System.currentTimeMillis();
                return true;
            }
        }

        return false;
    }

    public static boolean completeStep(SensorEvent sensorEvent) {
        float accelerationX = sensorEvent.values[0];
        float accelerationY = sensorEvent.values[1];
        float accelerationZ = sensorEvent.values[2];
        long timeStamp = System.nanoTime();

        // 计算加速度的大小
        float acceleration = (float) Math.sqrt(accelerationX * accelerationX + accelerationY * accelerationY + accelerationZ * accelerationZ);
        // Each call fills one slot, and the buffer restarts after every 50th call whether or not a
        // step is found, so at most one step is reported per 50 readings.
        accelerometerBuffer[accelerometerIndex++] = acceleration;

        // 当收集到足够的数据时，进行步数检测
        if (accelerometerIndex == ACCELEROMETER_BUFFER_SIZE) {
            float avgAcceleration = 0;
            for (int i = 0; i < ACCELEROMETER_BUFFER_SIZE; i++) {
                avgAcceleration += accelerometerBuffer[i];
            }
            avgAcceleration /= ACCELEROMETER_BUFFER_SIZE;

            // 检测加速度模式是否符合步伐特征
            if (accelerometerBuffer[0] > avgAcceleration && accelerometerBuffer[ACCELEROMETER_BUFFER_SIZE - 1] < avgAcceleration) {
                // A step needs the window to start above its mean and end below it, the mean to
                // exceed 10, and more than 340 ms on the nanoTime clock since the last step.
                if ((timeStamp - lastStepTimeNs > STEP_DELAY_NS) && avgAcceleration > STEP_THRESHOLD) {
                    lastStepTimeNs = timeStamp;
                    accelerometerIndex = 0;
                    return true;
                }
            }
            accelerometerIndex = 0;
        }
        return false;
    }

    /**
     * Accepts a step purely on time, using the same lastStepTimeNs as completeStep, so an accepted
     * call restarts the gap for both.
     */
    public static boolean isStep() {
        long timeStamp = System.nanoTime();
        if ((timeStamp - lastStepTimeNs > STEP_DELAY_NS)) {
            lastStepTimeNs = timeStamp;
            return true;
        }
        return false;
    }

    @Deprecated
    public static boolean isStep(SensorEvent sensorEvent) {
        float accelerationX = sensorEvent.values[0];
        float accelerationY = sensorEvent.values[1];
        float accelerationZ = sensorEvent.values[2];

        float acceleration = calculateAcceleration(accelerationX, accelerationY, accelerationZ);

        return isStep(acceleration);
    }

    private static float calculateAcceleration(float x, float y, float z) {
        // Subtracts standard gravity, so a device at rest gives about 0.
        return (float) (Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
    }

    private static boolean isStep(float acceleration) {
        long currentTime = System.currentTimeMillis();
        long timeInterval = currentTime - lastStepTime;

        // A step needs the gravity-free magnitude to differ from the last accepted one by more
        // than 1.5, with a gap between 200 and 2000 ms. Because lastStepTime starts at 0, the
        // first call only sets the clock.
        if (Math.abs(acceleration - lastAcceleration) > 1.5f && timeInterval > 200 && timeInterval < 2000) {
            lastStepTime = currentTime;
            lastAcceleration = acceleration;
            return true;
        } else if (timeInterval >= 2000) {
            // After a pause the gap restarts here, so the next step within 2000 ms counts.
            lastStepTime = currentTime;
        }

        return false;
    }

    /**
     * Treats values[0] as a cumulative count and returns its rise since the last call, or 1 on the
     * first call or when the count did not rise. For example, after 100 a reading of 105 returns
     * 5, and a reading of 100 returns 1. The finally block stores the new value on every path, and
     * synchronized keeps the read and the store together.
     */
    public static synchronized int stepInr(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        try {
            if (lastStepCount == 0) {
                return 1;
            } else {
                if (x - lastStepCount > 0) {
                    return (int) (x - lastStepCount);
                }
            }
            return 1;
        } finally {
            lastStepCount = (int) x;
        }
    }
}
