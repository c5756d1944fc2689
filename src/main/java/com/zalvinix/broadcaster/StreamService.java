/*
 * Keeps a broadcast running with the screen off by running as a foreground service with an ongoing
 * notification, a partial wake lock and a Wi-Fi lock. Each start command ensures the notification
 * channel exists, posts the notification with a tap action that reopens MainActivity, and enters
 * the foreground, declaring camera and microphone use on API 30+. It then takes both locks. Locks
 * are created only while their field is null, so repeated start commands reuse them. onDestroy
 * releases both locks and removes the notification.
 */
package com.zalvinix.broadcaster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service held for the whole time we are transmitting.  The
 * foreground notification keeps the camera and microphone usable while the
 * screen is off, the WakeLock keeps the CPU awake and the WifiLock keeps
 * Wi-Fi from sleeping.
 */
public class StreamService extends Service {

    /**
     * Intent extra shown in the notification text as "Broadcasting on <label>"; a missing or empty
     * value falls back to "stream".
     */
    public static final String EXTRA_LABEL = "label";

    /**
     * The fixed id means every start command replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Must match between createChannel and the builder, or the notification has no channel on API
     * 26+.
     */
    private static final String CHANNEL_ID = "vstream_live";

    /**
     * Both locks stay null until acquireLocks creates them and are set back to null in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String label = intent != null ? intent.getStringExtra(EXTRA_LABEL) : null;
        if (label == null || label.isEmpty()) label = "stream";

        // On API 26+ the channel must exist before the notification is posted.
        createChannel();

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Streamhub is live")
                .setContentText("Broadcasting on " + label)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();

        // The camera and microphone foreground types only exist from API 30.
        if (Build.VERSION.SDK_INT >= 30) {
            // camera + microphone
            startForeground(NOTIFICATION_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }

        acquireLocks();
        // If the process is killed, the system does not recreate the service; the app must start
        // it again.
        return START_NOT_STICKY;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Live broadcast", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private void acquireLocks() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vstream:stream");
                // Not reference counted, so one release undoes any number of acquires.
                wakeLock.setReferenceCounted(false);
                // 12 * 60 * 60 * 1000 = 43,200,000 ms.
                wakeLock.acquire(12 * 60 * 60 * 1000L); // cap 12h as a runaway safety net
            }
        }
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // WIFI_MODE_FULL_HIGH_PERF is deprecated from API 34, so newer devices get the
                // low-latency mode.
                int mode = Build.VERSION.SDK_INT >= 34
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wm.createWifiLock(mode, "vstream:wifi");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isHeld skips the release once the timed acquire has already expired.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wifiLock = null;
        // STOP_FOREGROUND_REMOVE also takes the notification down.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs when started.
        return null;
    }
}
