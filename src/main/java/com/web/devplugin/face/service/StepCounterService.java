/*
 * Foreground service that counts steps from the motion sensors the device offers and sends them to
 * a JavaScript callback held in a static field. onCreate looks up the sensors and starts the
 * ongoing notification, and onStartCommand resolves the uid and registers this service as a sensor
 * listener. onSensorChanged branches on sensor type: detector events and accelerometer samples
 * accepted by StepCounterUtil.isAdd go to the callback as single steps, while counter readings
 * become a daily figure. Counts live in a SharedPreferences file named by the uid, under keys that
 * end in the current yyyy-MM-dd date, so each day starts fresh keys.
 */
package com.web.devplugin.face.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.web.devplugin.face.R;
import com.web.devplugin.face.broadcast.RunningBroadcastReceiver;
import com.web.devplugin.face.util.StepCounterUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StepCounterService extends Service implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor counterSensor;
    private Sensor detectorSensor;
    private Sensor accelerometerSensor;
    private NotificationCompat.Builder builder;
    private RunningBroadcastReceiver receiver;
    /**
     * Shared by the channel created in createNotificationChannel and by the builder in onCreate.
     * The notification only posts on Android 8.0+ when both ids match.
     */
    private static final String CHANNEL_ID = "StepCounterServiceChannel";

    // JS回调接口
    public static UniJSCallback uniJSCallback;
    /**
     * Name of the SharedPreferences file that holds every count. It is set on each onStartCommand
     * from the intent extra, or else from the saved baseInfo uid.
     */
    private String uid;

    @Override
    public void onCreate() {
        Log.v(this.getClass().getSimpleName(), "onCreate");
        super.onCreate();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        counterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        detectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Only shows a toast, and the service keeps starting either way. The step counter is not
        // part of this check.
        if (accelerometerSensor == null && detectorSensor == null) {
            Toast.makeText(this, "Step sensor not available", Toast.LENGTH_SHORT).show();
        }

        createNotificationChannel();

        // Set up the persistent notification
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_content))
                .setSmallIcon(R.drawable.icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true);

        // Notification id 1 keeps the service in the foreground. On Android 8.0+ the channel
        // created just above must exist before this call.
        startForeground(1, builder.build());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Drops the registration from the previous start, so repeated start commands leave only
        // one receiver registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = new RunningBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.plugin.step");
        this.registerReceiver(receiver, filter);
        // 未传入uid时使用上一次保存的uid
        uid = intent != null ? intent.getStringExtra("uid") : null;
        // When the system restarts a sticky service the intent is null, so the uid falls back to
        // the value stored under baseInfo. If neither is present, uid stays null.
        if (uid == null) {
            uid = this.getUid(this.getApplicationContext());
        }

        // Check if the application has the ACTIVITY_RECOGNITION Permission granted (Android 10+)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
            // Below Android 10, or with activity recognition granted, the step detector is
            // preferred. Otherwise the accelerometer is sampled at the fastest rate and steps are
            // counted in software.
            if (detectorSensor != null) {
                sensorManager.registerListener(this, detectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

        } else {
            // Without the grant, the accelerometer is the only sensor used, because it needs no
            // activity recognition permission.
            if (accelerometerSensor != null) {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }

        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One call removes this listener from every sensor it was registered for.
        if (counterSensor != null || detectorSensor != null || accelerometerSensor != null) {
            sensorManager.unregisterListener(this);
        }
        unregisterReceiver(receiver);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each detector event stands for one step, so value is 1. invokeAndKeepAlive leaves the
        // callback usable for later events.
        if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            Log.i(this.getClass().getSimpleName(), "TYPE_STEP_DETECTOR");
            //发送JS请求
            JSONObject json = new JSONObject();
            json.put("type", event.sensor.getType());
            json.put("value", 1);
            if (uniJSCallback != null) {
                uniJSCallback.invokeAndKeepAlive(json);
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            int stepCount = (int) event.values[0];
            // Today's count is the counter minus the stored day baseline. For example, counter
            // 12000 against baseline 9000 gives 3000.
            int todaySteps = stepCount - this.getTodayStart(uid, stepCount);
            JSONObject json = new JSONObject();
            json.put("type", event.sensor.getType());
            json.put("value", stepCount);
            json.put("today", todaySteps);
            // This write must come after getTodayStart, so that after a reboot getTodayStart still
            // reads the last pre-reboot total and not the new, smaller counter.
            this.setTotalSteps(uid, stepCount);
            Log.d("Steps today", String.valueOf(todaySteps));
        }
        // 使用另一种检测步骤的方法（如果步骤检测器不可用）
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            Log.i(this.getClass().getSimpleName(), "TYPE_ACCELEROMETER");
            // These steps are also counted locally under today's key.
            if (StepCounterUtil.isAdd(event.values[0], event.values[1], event.values[2])) {
                // Read, add one and write back the today_ key, once for each sample that isAdd
                // accepts.
                int todaySteps = this.getTodaySteps(uid);
                Log.i(this.getClass().getSimpleName(), "" + todaySteps);
                this.saveTodaySteps(uid, todaySteps + 1);
                //发送JS请求
                if (uniJSCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("type", Sensor.TYPE_ACCELEROMETER);
                    json.put("value", 1);
                    uniJSCallback.invokeAndKeepAlive(json);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 记录设备启动后至今的使用步数(本地储存、有重置)
     *
     * @param totalSteps 累计步数
     */
    private void setTotalSteps(String uid, int totalSteps) {
        Calendar calendar = Calendar.getInstance();
        String dateNow = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        // The key carries the date, so getTotalSteps sees the latest counter reading stored today;
        // on a new day the key is absent and reads as 0.
        String storageCode = "total_" + dateNow;
        SharedPreferences settings = getSharedPreferences(uid, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(storageCode, totalSteps);
        editor.apply();
    }

    /**
     * 获取设备启动后至今的累计步数(本地储存、有重置)
     *
     * @param uid uid
     * @return 累计步数
     */
    private int getTotalSteps(String uid) {
        Calendar calendar = Calendar.getInstance();
        String dateNow = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        String storageCode = "total_" + dateNow;
        SharedPreferences settings = getSharedPreferences(uid, Context.MODE_PRIVATE);
        return settings.getInt(storageCode, 0);
    }


    /**
     * 记录今日已累计步数（本地储存）
     *
     * @param uid 用户id
     * @param todaySteps 累计步数
     */
    private void saveTodaySteps(String uid, int todaySteps) {
        Calendar calendar = Calendar.getInstance();
        String dateToday = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        // The today_ key holds the accelerometer count, kept apart from the total_ and
        // today_start_ keys used for counter readings.
        String storageCode = "today_" + dateToday;
        SharedPreferences settings = getSharedPreferences(uid, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(storageCode, todaySteps);
        editor.apply();
    }

    /**
     * 从本地缓存获取今日已经走过的步数
     *
     * @param uid 用户id
     * @return 今日累计步数
     */
    private int getTodaySteps(String uid) {
        Calendar calendar = Calendar.getInstance();
        String dateToday = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        String storageCode = "today_" + dateToday;
        SharedPreferences settings = getSharedPreferences(uid, Context.MODE_PRIVATE);
        return settings.getInt(storageCode, 0);
    }

    /**
     * 获取今日零点走了多少步
     *
     * @param uid        用户id
     * @param totalSteps 累计步数
     */
    private int getTodayStart(String uid, int totalSteps) {
        Calendar calendar = Calendar.getInstance();
        String dateToday = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        String storageCode = "today_start_" + dateToday;
        SharedPreferences settings = getSharedPreferences(uid, Context.MODE_PRIVATE);
        int todayStart = settings.getInt(storageCode, 0);
        // A stored 0 counts as no baseline yet. The current counter becomes the baseline and is
        // returned, so today's count is 0 for this event.
        if (todayStart == 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(storageCode, totalSteps);
            editor.apply();
            return totalSteps;
        } else {
            // 当前累计步数小于零点记录的步数，说明手机重启过，只有开机后才有可能发生
            if (totalSteps < todayStart) {
                // 计算手机重启前走的步数
                int workTotalSteps = this.getTotalSteps(uid);
                // With no pre-reboot total saved today, nothing is written, the baseline stays
                // above the counter, and this event yields 0.
                if (workTotalSteps == 0) {
                    // 如果保存在本地的累计步数也为0，那下次不用更新零点步数了；一切靠保存的步数数据来统计
                    return totalSteps;
                }
                SharedPreferences.Editor editor = settings.edit();
                // Moves the baseline so that steps taken before the reboot are kept. With baseline
                // 5000, saved total 8000 and counter 300 after a reboot, -3000 is stored and 300
                // returned (today 0). The next counter value, 310, returns -3000, giving 3310:
                // 3000 before the reboot plus 310 after.
                editor.putInt(storageCode, todayStart - workTotalSteps);
                editor.apply();
                return totalSteps;
            } else {
                // A counter at or above the baseline means no reboot, so the stored baseline is
                // returned unchanged.
                return todayStart;
            }
        }
    }

    private void createNotificationChannel() {
        // Create the notification channel for devices running Android 8.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Step Counter Service Channel";
            // On Android 8.0+ this channel importance applies, and the builder's PRIORITY_HIGH
            // only affects older versions.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }



    private void setAlarm() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.plugin.step"), 0);
        // 获取 AlarmManager 系统服务
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 设置第一次执行的触发时间（这里设置为整点开始）
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first trigger is the top of the current hour. The alarm then repeats every fifteen
        // minutes, broadcasting the com.plugin.step action that onStartCommand registers the
        // receiver for.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // 每15分钟重复触发一次广播
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    // 获取uid
    private String getUid(Context context) {
        // Returns null when baseInfo holds no uid entry.
        return context.getSharedPreferences("baseInfo", Context.MODE_PRIVATE).getString("uid", null);
    }


}
