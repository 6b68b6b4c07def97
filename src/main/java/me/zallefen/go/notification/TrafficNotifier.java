/*
 * Measures the device's network throughput and shows it in a single foreground-service
 * notification. attachService builds the notification and puts the service in the foreground.
 * startTrafficMonitor then samples the traffic counters on a Timer thread every two seconds, and
 * updateSpeed posts each formatted result to a main-looper Handler, which rewrites the
 * notification text and forwards the raw rates to any SpeedListener. The speed baseline (last
 * counters and timestamp) is shared state that startTrafficMonitor resets and each update
 * overwrites. detachService stops the timer, discards queued updates and removes the foreground
 * notification; after that, notification updates do nothing until attachService runs again.
 */
package me.zallefen.go.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import me.zallefen.go.ZalleFenApplication;
import me.zallefen.go.R;
import me.zallefen.go.ui.MainActivity;

public class TrafficNotifier {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static TrafficNotifier instance;
    private NotificationManager mNotifyMgr;
    private PowerManager powerManager;

    private Timer timer;
    private Handler handler;

    /**
     * Counter and time baseline for the next rate computation, in KB and epoch milliseconds; reset
     * by startTrafficMonitor and overwritten by every updateSpeed.
     */
    private long lastRxKb = 0;
    private long lastTimeMillis = 0;
    private long lastTxKb = 0;
    /**
     * Always at least one integer digit and exactly two decimals, e.g. 781.25.
     */
    private DecimalFormat df = new DecimalFormat("######0.00");
    private Context context = null;
    private SpeedListener listener = null;
    /**
     * Null until attachService runs and again after detachService; showNotification checks it to
     * decide whether to post anything.
     */
    private NotificationCompat.Builder builder = null;
    private NotificationChannel mChannel = null;
    private Service service = null;


    private TrafficNotifier() {
        context = ZalleFenApplication.getAppContext();
        // Runs on the main thread, so notification updates and listener callbacks happen there
        // even though updateSpeed runs on the timer thread; arg1 and arg2 carry the download and
        // upload rates.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Log.d("vpngo", "notification" + message.obj);
                showNotification(String.valueOf(message.obj));
                if (null != listener) {
                    listener.onSpeedUpdate(message.arg1, message.arg2);
                }
                return false;
            }
        });
        mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Notification channels exist only from Android O on; the channel is created at minimum
        // importance with lights, vibration and sound off, so the repeated updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getString(R.string.default_notification_channel_id);
            String channelName = context.getString(R.string.default_notification_channel_title);

            mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{0});
            mChannel.setSound(null, null);

            mNotifyMgr.createNotificationChannel(mChannel);
        }
    }

    /**
     * The unsynchronised check skips locking once the instance exists, and the inner check stops
     * two racing threads from each constructing one.
     */
    public static TrafficNotifier getInstance() {
        if (null == instance) {
            synchronized (TrafficNotifier.class) {
                if (null == instance) {
                    instance = new TrafficNotifier();
                }
            }
        }
        return instance;
    }

    public void startTrafficMonitor() {
        // A fresh baseline makes the first rate cover only the time since this call, not counters
        // from an earlier session.
        lastRxKb = getTotalRxKb();
        lastTxKb = getTotalTxKb();
        lastTimeMillis = System.currentTimeMillis();
        // Cancelling any previous timer keeps a second call from leaving two timers that sample
        // and overwrite the same baseline.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer("Timer-" + this.getClass().getSimpleName() + System.currentTimeMillis());
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Samples are skipped while the screen is off. The baseline does not move then, so
                // the first update after the screen turns on averages over the whole off period.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    //noinspection deprecation
                    if (!powerManager.isScreenOn()) {
                        return;
                    }
                } else {
                    if (!powerManager.isInteractive()) {// if screen is not on
                        return;
                    }
                }
                updateSpeed();
            }
        }, 1000, 2000);
    }

    public void stopTrafficMonitor() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Runs on the calling thread and only has an effect while the builder from attachService
        // is still set.
        showNotification("Disconnected");
    }

    /**
     * 获取手机总流量 下载
     */
    private long getTotalRxKb() {
        // Returns 0 when the per-app received counter is UNSUPPORTED; otherwise returns the
        // device-wide total in whole KB, truncated by integer division.
        return TrafficStats.getUidRxBytes(context.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats
                .getTotalRxBytes() / 1024);
    }

    /**
     * 获取手机总流量 （上传）
     */
    private long getTotalTxKb() {
        // Same rule as getTotalRxKb, applied to transmitted bytes.
        return TrafficStats.getUidTxBytes(context.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats
                .getTotalTxBytes() / 1024);
    }

    /**
     * 格式化网速
     */
    private String formatSpeed(int rate) {
        // The rate arrives in bytes per second and is turned into bits. Below 1024*1024 bits it is
        // shown in Kb/s, otherwise in Mb/s, with 1024 as the divisor in both cases. Example:
        // 100000 becomes 800000 bits, which is under 1048576, so 800000/1024 prints "781.25 Kb/s".
        int intSpeed = rate * 8;
        float speed;
        if (intSpeed < 1024 * 1024) {
            speed = (float) intSpeed / 1024;
            return df.format(speed) + " Kb/s";
        } else {
            speed = (float) intSpeed / 1024 / 1024;
            return df.format(speed) + " Mb/s";
        }
    }

    private void updateSpeed() {
        long rxKb = getTotalRxKb();
        long txKb = getTotalTxKb();
        long currentMills = System.currentTimeMillis();
        // The KB delta times 1000 over the elapsed ms gives KB per second, and the second factor
        // of 1000 turns that into bytes per second. Example: 200 KB over 2000 ms gives
        // 200*1000/2000*1000 = 100000.
        int downloadRate = Math.round((rxKb - lastRxKb) * 1000f / (currentMills - lastTimeMillis) * 1000f);
        int uploadRate = Math.round((txKb - lastTxKb) * 1000f / (currentMills - lastTimeMillis) * 1000f);
        String downloadSpeed = formatSpeed(downloadRate);
        String uploadSpeed = formatSpeed(uploadRate);

        // The baseline moves only after both rates are computed, so each sample measures the
        // interval since the previous one.
        lastTimeMillis = currentMills;
        lastRxKb = rxKb;
        lastTxKb = txKb;

        // Handing the text to the main-looper handler keeps notification and listener work off the
        // timer thread.
        Message msg = handler.obtainMessage();
        msg.arg1 = downloadRate;
        msg.arg2 = uploadRate;
        msg.what = 1;
        msg.obj = "↓ " + downloadSpeed + " ↑ " + uploadSpeed;
        handler.sendMessage(msg);
    }

    /**
     * Called on the main thread with the rates from updateSpeed, in bytes per second.
     */
    public interface SpeedListener {
        void onSpeedUpdate(int downloadSpeed, int uploadSpeed);
    }

    public void attachService(Service service) {
        if (null == service) {
            return;
        }
        this.service = service;
        // Both branches build the same notification: the app name as title, "Connected" as text,
        // minimum priority, no vibration or sound, and a tap intent that opens MainActivity with
        // CLEAR_TOP and SINGLE_TOP.
        String CHANNEL_ID = context.getString(R.string.default_notification_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            String notificationTitle = context.getString(R.string.app_name);
            builder.setContentTitle(notificationTitle)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setOngoing(false)
                    .setContentIntent(pendingIntent)
                    .setContentText("Connected")
                    .setTicker(notificationTitle)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setVibrate(new long[]{0})
                    .setSound(null);
        } else {
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            String notificationTitle = context.getString(R.string.app_name);
            builder.setContentTitle(notificationTitle)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setOngoing(false)
                    .setContentIntent(pendingIntent)
                    .setContentText("Connected")
                    .setTicker(notificationTitle)
                    .setVibrate(new long[]{0})
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
            ;
        }
        android.app.Notification notification = builder.build();
        // Id 1 is shared with showNotification, so later speed text replaces this notification
        // instead of adding another; startForeground uses the same id for the service.
        mNotifyMgr.notify(1, notification);
        this.service.startForeground(1, notification);
    }

    private void showNotification(String notificationContent) {
        if (null == builder || null == mNotifyMgr) {
            return;
        }
        try {
            // Reuses the builder from attachService, so the title, icon and intent stay and only
            // the text changes; updates are marked ongoing, unlike the first notification.
            builder.setContentText(notificationContent);
            builder.setOngoing(true);
            if (null != builder)
            {
                mNotifyMgr.notify(1, builder.build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void detachService() {
        // Stops sampling first, then drops any speed messages already queued on the handler so
        // that none of them rewrites the notification after it is removed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (null == builder || null == mNotifyMgr) {
            return;
        }
        try {
            if (null != service) {
                // Passing true also removes the notification; clearing the builder afterwards
                // makes later showNotification calls do nothing.
                service.stopForeground(true);
                service = null;
            }
            builder = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setListener(SpeedListener listener) {
        this.listener = listener;
    }
}
