/*
 * Groups fields for a peak-and-valley step detector; the class declares no methods, so nothing in
 * it reads or updates them.
 */
package com.web.devplugin.face.util;

import java.util.List;

public class StepCounter {
    private int gravityOld = 0;
    private double initialValue = 1.1;
    private int threadValue = 2;
    private int valleyOfStepMinWave = 99;
    //标志是否上升的布尔值，true为上升
    private Boolean isDirectionUp;
    private int continueUpCount;

    //上一点的状态，是否上升
    private Boolean lastStatus;

    //上一次增加步点的是否上升点
    private Boolean isMotionStepAdd;

    private int peakOfWave;
    private int valleyOfWave;
    //上一点连续上升次数
    private int continueUpFormerCount;

    // 上次波峰的时间
    private long timeOfLastPeak = System.currentTimeMillis();
    /**
     * tempValue is never assigned here, so it stays null.
     */
    private List<Double> tempValue;

}
