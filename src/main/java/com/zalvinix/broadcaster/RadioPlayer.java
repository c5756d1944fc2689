package com.zalvinix.broadcaster;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide radio playback: one ExoPlayer on the application context, so a station keeps playing while
 * the user moves between screens. Remembers the last station (host, id, name) for the mini bar and the
 * Radio screen, and tells its watchers about every change on the main thread.
 */
final class RadioPlayer {

    /** Told whenever the station, the play state or the now-playing text changes. */
    interface Listener { void onRadioChanged(); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Listener> WATCHERS = new ArrayList<>();

    private static Context app;
    private static ExoPlayer player;
    /** 0 = no station selected. */
    private static long stationId = 0;
    private static String stationName = "";
    private static String host = "";
    /** The stream URL of the last station, already passed through Api.fixHls. */
    private static String url = null;
    private static String nowText = "";
    /** Stops whatever other media plays (the live-TV player), so one thing plays at a time. */
    private static Runnable stopOthers;

    private RadioPlayer() {}

    static void addWatcher(Listener l) {
        if (l != null && !WATCHERS.contains(l)) WATCHERS.add(l);
    }

    static void removeWatcher(Listener l) { WATCHERS.remove(l); }

    static void setStopOthers(Runnable r) { stopOthers = r; }

    /** Play a station: stops other media, remembers the station and clears the now-playing text. */
    static void play(Context ctx, String host, long id, String name, String url) {
        if (stopOthers != null) stopOthers.run();
        app = ctx.getApplicationContext();
        RadioPlayer.host = host == null ? "" : host;
        stationId = id;
        stationName = name == null ? "" : name;
        RadioPlayer.url = Api.fixHls(url, RadioPlayer.host);
        nowText = "";
        start();
    }

    static void pause() {
        if (player != null) player.pause();
        changed();
    }

    /** Plays the last station again (from the live edge), rebuilding the player if it was released. */
    static void resume(Activity a) {
        if (stationId == 0 || url == null) return;
        if (stopOthers != null) stopOthers.run();
        if (app == null) app = a.getApplicationContext();
        start();
    }

    /** Releases the player and forgets the station, so lastStationId() is 0 and the bar hides. */
    static void stop() {
        if (player != null) { player.release(); player = null; }
        stationId = 0;
        stationName = "";
        url = null;
        nowText = "";
        changed();
    }

    static boolean playing() { return player != null && player.getPlayWhenReady(); }

    static long lastStationId() { return stationId; }

    static String lastStationName() { return stationName; }

    static String lastHost() { return host; }

    static String nowText() { return nowText; }

    static void setNowText(String text) {
        String t = text == null ? "" : text;
        if (t.equals(nowText)) return;
        nowText = t;
        changed();
    }

    private static void start() {
        if (player == null) {
            player = new ExoPlayer.Builder(app).build();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
            player.setVolume(1f);
            // A pause from outside (e.g. losing audio focus) shows up in the bar too.
            player.addListener(new Player.Listener() {
                @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { changed(); }
            });
        }
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();   // ExoPlayer holds audio focus itself
        changed();
    }

    /** Tell every watcher, on the main thread. A copy is walked, since watchers may remove themselves. */
    private static void changed() {
        if (Looper.myLooper() != Looper.getMainLooper()) { MAIN.post(RadioPlayer::changed); return; }
        for (Listener l : new ArrayList<>(WATCHERS)) l.onRadioChanged();
    }
}
