/*
 * Runs as a foreground service that forwards step counts from two listeners to a UniAppCallback,
 * preferring the hardware step counter and falling back to the accelerometer. onCreate registers
 * both listeners and posts the ongoing notification. A client binds through MyBinder and calls
 * registerCallback, which hands runningCallback to both listeners. runningCallback then picks a
 * source for each event. Step counter totals pass straight through. Accelerometer events are
 * buffered until 20 arrive without a gap over 2 s; after that they are added to tempStepCounter,
 * and the step counter is retried every 50 events.
 */
package com.web.devplugin.step.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.web.devplugin.step.R;
import com.web.devplugin.step.inter.RunningCallback;
import com.web.devplugin.step.inter.UniAppCallback;
import com.web.devplugin.step.listener.AccelerometerListener;
import com.web.devplugin.step.listener.StepCounterListener;

public class RunningService extends Service {

    private final String CHANNEL_ID = "RunningServiceChannel";
    private final int NOTIFICATION_ID = 1;

    private final IBinder mBinder = new MyBinder();
    private NotificationManager notificationManager;

    private StepCounterListener stepCounterListener;
    private AccelerometerListener accelerometerListener;

    /**
     * Running total for accelerometer-counted steps. It starts at 1 and is post-incremented on
     * each report, so each report carries the value before its increment.
     */
    private long tempStepCounter = 1;

    /**
     * True while the step counter is the active source. It starts as the result of registering
     * that listener and is set back to true whenever a step counter event arrives.
     */
    private boolean useStepCounterListener = true;

    /**
     * Counts accelerometer events in the current run while the step counter is active; reaching
     * bufferFinishedStep accepts the run.
     */
    private int bufferStep = 0;
    private final int bufferFinishedStep = 20;
    private long bufferTimestamp = 0;
    private boolean bufferFinished = false;

    /**
     * Number of accelerometer-counted reports after which the step counter listener is registered
     * again.
     */
    private final int intervalMax = 50;
    private int intervalIndex = 0;


    /**
     * The listeners only receive runningCallback here, and runningCallback calls uniAppCallback
     * directly, so this must run before events are expected.
     */
    public void registerCallback(UniAppCallback uniAppCallback) {
        this.uniAppCallback = uniAppCallback;
        if (stepCounterListener != null) {
            stepCounterListener.setCallback(runningCallback);
        }
        if(accelerometerListener != null) {
            accelerometerListener.setCallback(runningCallback);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class MyBinder extends Binder {
        public RunningService getService() {
            return RunningService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.v(getClass().getSimpleName(), "onCreate");
        super.onCreate();
        stepCounterListener = new StepCounterListener(this);
        // The result sets the starting source: false means accelerometer events are counted at
        // once instead of buffered.
        useStepCounterListener = stepCounterListener.registerListener();

        accelerometerListener = new AccelerometerListener(this);
        accelerometerListener.registerListener();

        // notificationManager has to be set before createNotificationChannel, which uses it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_content))
                .setSmallIcon(R.drawable.icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true) // 添加这个属性来使通知始终可见
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(getClass().getSimpleName(), "onStartCommand");
        Log.v(getClass().getSimpleName(), "tempStepCounter: " + tempStepCounter);

        // START_STICKY asks the system to recreate the service after it is killed. That runs
        // onCreate again on a new instance, so both listeners are registered again and
        // tempStepCounter restarts at 1.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(getClass().getSimpleName(), "onDestroy");
        super.onDestroy();
        if (stepCounterListener != null) {
            stepCounterListener.unregisterListener();
        }
        if (accelerometerListener != null) {
            accelerometerListener.unregisterListener();
        }

        // Passing true also removes the ongoing notification.
        stopForeground(true);
    }

    /**
     * Replaces the notification under NOTIFICATION_ID, using the sensor name as title and the
     * count as text, without the ongoing flag or priority set in onCreate.
     */
    private void updateNotification(SensorEvent sensorEvent, float stepCounter) {
        Notification notification = new NotificationCompat.Builder(RunningService.this, CHANNEL_ID)
                .setContentTitle(sensorEvent.sensor.getName())
                .setContentText(stepCounter + "")
                .setSmallIcon(R.drawable.icon)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Tracks a run of accelerometer events. The timestamp check is skipped on the very first call,
     * while it is still 0. A gap over 2000 ms since the previous call restarts the run, and the
     * 20th call within a run sets bufferFinished. For example, after nine quick calls a 2.5 s
     * pause resets the count, so the tenth call counts as 1.
     */
    private void bufferHandle() {
        if (bufferTimestamp != 0) {
            if (System.currentTimeMillis() - bufferTimestamp > 2000) {
                bufferStep = 0;
                bufferFinished = false;
            }
        }

        if (!bufferFinished) {
            bufferStep++;
            if (bufferStep == bufferFinishedStep) {
                bufferFinished = true;
            }
        }

        bufferTimestamp = System.currentTimeMillis();
    }

    /**
     * Shared by both listeners, so it sees both event types; the fields above are the only state
     * that decides which source is used.
     */
    RunningCallback runningCallback = new RunningCallback() {
        @Override
        public void onTheRun(SensorEvent event) {

            //加速度计：计步传感器无回调时的补充方案
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (useStepCounterListener) {
                    //缓冲连续步伐，达到阈值后改用加速度计累加
                    bufferHandle();
                    // On switching, the 20 buffered events are added at once: with tempStepCounter
                    // at 1, the report carries 21 and the field becomes 22.
                    if (bufferFinished) {
                        useStepCounterListener = false;
                        bufferFinished = false;
                        tempStepCounter += bufferStep;
                        uniAppCallback.invoke(event, tempStepCounter++);
                    }
                } else {
                    // Each accelerometer event now counts as one step. After 50 of them,
                    // intervalIndex wraps and the step counter is registered again; its return
                    // value decides whether buffering resumes.
                    uniAppCallback.invoke(event, tempStepCounter++);
                    intervalIndex++;
                    if(intervalIndex == intervalMax) {
                        intervalIndex = 0;
                        useStepCounterListener = stepCounterListener.registerListener();
                    }
                }
            }

            //计步传感器有回调时优先使用，并重置缓冲
            if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                // The step counter reports its own cumulative value, which is passed on as is
                // rather than added to tempStepCounter. Clearing bufferStep restarts buffering
                // from zero.
                uniAppCallback.invoke(event, (long) event.values[0]);
                bufferStep = 0;
                if(!useStepCounterListener) {
                    useStepCounterListener = true;
                }
            }
        }
    };

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26); older versions show the
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationManager.createNotificationChannel(serviceChannel);
        }
    }

    private UniAppCallback uniAppCallback;


}
