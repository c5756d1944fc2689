package com.zalvinix.broadcaster;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Plays the phone's default ringtone in a loop for an incoming call, until stop(). One ring at
 * a time for the whole app.
 */
final class Ringer {
    private Ringer() {}

    private static MediaPlayer player;

    /** Starts ringing; does nothing while already ringing. A missing or broken ringtone stays silent. */
    static synchronized void start(Context ctx) {
        if (player != null) return;
        MediaPlayer mp = new MediaPlayer();
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri == null) { mp.release(); return; }
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            mp.setDataSource(ctx.getApplicationContext(), uri);
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            player = mp;
        } catch (Exception e) {
            mp.release();
        }
    }

    /** Stops the ring, if any. Safe to call any number of times. */
    static synchronized void stop() {
        if (player == null) return;
        try { player.stop(); } catch (IllegalStateException ignored) { }
        player.release();
        player = null;
    }
}
