/*
 * Lists the channels that are live on the saved server and plays a tapped one as HLS in an
 * ExoPlayer, with a chat panel for that channel. Between onStart and onStop the refresh runnable
 * polls /channels every 3 s on a background executor and hands each result to showChannels on the
 * main thread. showChannels rebuilds or relabels the tiles, reports the viewer as watching,
 * resumes a remembered channel, and stops playback when the playing channel drops out of the list.
 * playingId is the channel now playing, and resumeId carries a selection across onStop/onStart and
 * across recreation. The player, the handler callbacks and the RadioPlayer stop hook exist only
 * while the screen is started.
 */
package com.zalvinix.broadcaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watch the currently-live broadcasts.
 *
 * Polls the server's /channels index, shows one tile per live channel and plays
 * the one the user taps over HLS.  The selected channel is resumed after the
 * screen is recreated, and playback is retried after a player error.
 */
public class ViewerActivity extends AppCompatActivity {

    /**
     * The application class reads the theme from this same preferences file; this screen keeps
     * "host" and "viewerId" in it.
     */
    private static final String PREFS = "vstream";
    /**
     * Delay before refresh posts itself again after each poll.
     */
    private static final long REFRESH_MS = 3000;

    private SharedPreferences prefs;

    private TextView statusView;
    private TextView playerNote;
    private TextView chatHint;
    private Button findBtn;
    private Button tabChannels;
    private Button tabChat;
    private PlayerView playerView;
    private View chatBox;
    private ChatPanel chatPanel;
    private LinearLayout tileList;
    private View tileScroll;

    /**
     * Built in onStart and released and nulled in onStop; play, showChannels and setMuted all
     * check for null.
     */
    private ExoPlayer player;

    /**
     * Channel ids in server order from the last successful poll; tiles are rebuilt only when a new
     * list differs.
     */
    private final List<String> liveIds = new ArrayList<>();
    /**
     * Maps a channel id to {title, viewer count as text}; each successful poll replaces the whole
     * map.
     */
    private Map<String, String[]> channelMeta = new HashMap<>();

    /** currently playing channel, or null when stopped */
    private String playingId = null;
    /** channel to resume when we come back to the screen */
    private String resumeId = null;

    /**
     * Which tab is visible; kept across recreation under STATE_TAB.
     */
    private boolean chatTab = false;
    /**
     * Stops a second discovery from starting while one is in flight.
     */
    private volatile boolean searching = false;

    private static final String STATE_PLAYING = "playing";
    private static final String STATE_TAB = "tab";

    /**
     * Bound to the main looper, so refresh and retryPlayback run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs polls, watch pings and discovery; shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Runnable refresh = new Runnable() {
        // Runs one poll and then schedules the next, so a single post in onStart keeps the cycle
        // going until onStop removes it.
        @Override public void run() {
            fetchChannels();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    // re-prepare the current media item to reconnect
    private final Runnable retryPlayback = new Runnable() {
        @Override public void run() {
            // Calling prepare again reloads the same media item; it is skipped once the channel
            // was stopped or the player released.
            if (player != null && playingId != null) player.prepare();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        statusView = findViewById(R.id.status);
        playerNote = findViewById(R.id.playerNote);
        chatHint = findViewById(R.id.chatHint);
        findBtn = findViewById(R.id.findBtn);
        tabChannels = findViewById(R.id.tabChannels);
        tabChat = findViewById(R.id.tabChat);
        playerView = findViewById(R.id.player);
        tileList = findViewById(R.id.tileList);
        tileScroll = findViewById(R.id.tileScroll);
        chatBox = findViewById(R.id.chatBox);
        chatPanel = findViewById(R.id.chatPanel);

        // The saved channel goes to resumeId rather than playingId, because onStart clears
        // playingId and the first successful poll does the resuming.
        if (savedInstanceState != null) {
            resumeId = savedInstanceState.getString(STATE_PLAYING);
            chatTab = savedInstanceState.getBoolean(STATE_TAB);
        }

        findViewById(R.id.homeBtn).setOnClickListener(v -> {
            Intent i = new Intent(this, HomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity already in the task
            // instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        });
        findBtn.setOnClickListener(v -> findServer());
        tabChannels.setOnClickListener(v -> showTab(false));
        tabChat.setOnClickListener(v -> showTab(true));
        // At this point playingId is still null, so updateChat keeps the chat panel stopped
        // whichever tab was restored.
        showTab(chatTab);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When nothing is playing, for example after onStop has moved the channel into resumeId,
        // the pending resumeId is saved instead.
        outState.putString(STATE_PLAYING, playingId != null ? playingId : resumeId);
        outState.putBoolean(STATE_TAB, chatTab);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new player on every onStart, since onStop releases the previous one.
        player = new ExoPlayer.Builder(this).build();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setVolume(1f);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Events after stopChannel or a channel's end are ignored, because playingId is
                // already null.
                if (playingId == null) return;
                if (state == Player.STATE_BUFFERING) {
                    playerNote.setText("Buffering...");
                    playerNote.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_READY) {
                    playerNote.setVisibility(View.GONE);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (playingId == null) return;
                playerNote.setText("Reconnecting...");
                playerNote.setVisibility(View.VISIBLE);
                // Removing before posting keeps only one pending retry, so a burst of errors leads
                // to a single prepare 3 s after the last error.
                handler.removeCallbacks(retryPlayback);
                handler.postDelayed(retryPlayback, 3000);
            }
        });
        playerView.setPlayer(player);
        // the stock controller stays hidden; the mute and stop controls replace it
        playerView.setUseController(false);
        addLiveControls();
        // Applies the mute state kept in the field to the new player, so muting survives
        // onStop/onStart.
        setMuted(muted);

        // lets the radio stop this player; detached again in onStop
        RadioPlayer.setStopOthers(this::stopChannel);

        // Resuming still happens: onStop saved the channel in resumeId, and the first poll plays
        // it if it is still live.
        playingId = null;                  // always start on the picker
        playerNote.setText("Pick a channel");
        playerNote.setVisibility(View.VISIBLE);
        updateChat();

        // post, not postDelayed, so the first poll runs at once.
        handler.post(refresh);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // detach the stop handle first, so it cannot call a dead screen
        RadioPlayer.setStopOthers(null);
        // the live-TV controls belong to this screen; hide them before leaving
        if (liveControls != null) liveControls.setVisibility(View.GONE);
        // With both callbacks gone, no poll result or retry reaches the player that is about to be
        // released.
        handler.removeCallbacks(refresh);
        handler.removeCallbacks(retryPlayback);
        chatPanel.stop();          // chat follows the screen
        if (playingId != null) resumeId = playingId;   // keep it for the next visit
        // The view is detached before the player is released.
        playerView.setPlayer(null);
        if (player != null) { player.release(); player = null; }
        playingId = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        chatPanel.release();
        // shutdownNow interrupts any task still running; a result that still arrives is dropped by
        // the checks in showChannels.
        executor.shutdownNow();
    }

    /**
     * Converts dp to pixels by rounding dp × density; at density 2.0, dp(8) = 16 px, and at 2.625,
     * dp(72) = 189 px.
     */
    private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }


    /**
     * An empty string means no server has been found yet; play and fetchChannels do nothing on it.
     */
    private String host() { return prefs.getString("host", ""); }

    private void showTab(boolean chat) {
        chatTab = chat;
        tileScroll.setVisibility(chat ? View.GONE : View.VISIBLE);
        chatBox.setVisibility(chat ? View.VISIBLE : View.GONE);
        // Only the other tab's button stays enabled, so the current tab cannot be pressed again.
        tabChannels.setEnabled(chat);
        tabChat.setEnabled(!chat);
        updateChat();
    }

    private void updateChat() {
        boolean hasRoom = playingId != null;
        chatPanel.setVisibility(hasRoom ? View.VISIBLE : View.GONE);
        chatHint.setVisibility(hasRoom ? View.GONE : View.VISIBLE);
        // Chat runs only while the chat tab is showing and a channel is playing.
        if (chatTab && hasRoom) chatPanel.start(); else chatPanel.stop();
    }

    // ---- player ------------------------------------------------------------

    private void play(String channelId) {
        String base = host();
        // Does nothing without a host, or outside onStart..onStop while player is null.
        if (base.isEmpty() || player == null) return;
        // Drops a retry still pending for the previous channel.
        handler.removeCallbacks(retryPlayback);
        playingId = channelId;
        if (RadioPlayer.playing()) RadioPlayer.pause();     // one media at a time
        // For channel "cam1" the URL is Api.hls(base) + "/live/cam1/index.m3u8".
        player.setMediaItem(MediaItem.fromUri(Api.hls(base) + "/live/" + channelId + "/index.m3u8"));
        player.prepare();
        player.play();   // ExoPlayer holds audio focus itself
        showLiveControls();
        playerNote.setText("Loading...");
        playerNote.setVisibility(View.VISIBLE);
        statusView.setText("Watching " + channelId);
        updateTileHighlight();
        chatPanel.bind(channelId, "");
        // playingId is already set, so showTab's updateChat starts the chat panel just bound.
        showTab(true);
    }

    /**
     * Field value survives onStop and is applied to each new player in onStart.
     */
    private TextView muteBtn; private boolean muted = false;
    /** mute + stop overlay on top of the player */
    private LinearLayout liveControls;

    private void addLiveControls() {
        // onStart calls this on every start, but the overlay is added to the view only once per
        // activity instance.
        if (liveControls != null) return;
        FrameLayout overlay = playerView.getOverlayFrameLayout();
        // When PlayerView has no overlay frame, the controls go directly into the PlayerView.
        ViewGroup parent = overlay != null ? overlay : playerView;
        liveControls = new LinearLayout(this);
        liveControls.setOrientation(LinearLayout.HORIZONTAL);
        liveControls.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x99000000); bg.setCornerRadius(dp(20));
        liveControls.setBackground(bg);
        liveControls.setPadding(dp(4), dp(2), dp(4), dp(2));

        muteBtn = controlButton("🔊", "Mute");
        muteBtn.setOnClickListener(v -> setMuted(!muted));
        TextView stop = controlButton("■  Stop", "Stop watching");
        stop.setOnClickListener(v -> stopChannel());
        liveControls.addView(muteBtn); liveControls.addView(stop);

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        lp.setMargins(dp(8), dp(8), dp(8), dp(8));
        parent.addView(liveControls, lp);
        // Hidden until a channel plays; showLiveControls sets visibility from playingId.
        liveControls.setVisibility(View.GONE);
    }

    private TextView controlButton(String text, String description) {
        TextView b = new TextView(this);
        b.setText(text); b.setContentDescription(description);
        b.setTextColor(0xFFFFFFFF); b.setTextSize(14);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(40)); b.setPadding(dp(12), 0, dp(12), 0);
        return b;
    }

    private void setMuted(boolean m) {
        muted = m;
        if (player != null) player.setVolume(m ? 0f : 1f);
        // muteBtn is still null if this runs before addLiveControls.
        if (muteBtn != null) { muteBtn.setText(m ? "🔇" : "🔊");
            muteBtn.setContentDescription(m ? "Unmute" : "Mute"); }
    }
    private void showLiveControls() {
        if (liveControls != null) liveControls.setVisibility(playingId != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Also reached from RadioPlayer through the hook installed in onStart.
     */
    private void stopChannel() {
        handler.removeCallbacks(retryPlayback);
        if (player != null) player.stop();
        playingId = null;
        // Unlike onStop, an explicit stop clears resumeId as well, so the channel is not resumed.
        resumeId = null;                       // explicit stop -> don't auto-resume
        playerNote.setText("Stopped - pick a channel");
        playerNote.setVisibility(View.VISIBLE);
        statusView.setText("Stopped");
        updateTileHighlight();
        updateChat();
        // Runs after playingId is cleared, so updateChat inside showTab stops the chat panel.
        showTab(false);
        showLiveControls();
    }

    // ---- channels ----------------------------------------------------------

    private void fetchChannels() {
        String base = host();
        // The request is skipped, but refresh still reposts, so polling starts once a host is
        // saved.
        if (base.isEmpty()) { statusView.setText("Open Settings and find the server"); return; }
        // Results are built in local collections on the worker thread and handed to the main
        // thread, so the activity's fields are only touched there.
        executor.execute(() -> {
            List<String> found = new ArrayList<>();
            Map<String, String[]> meta = new HashMap<>();
            String error = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(Api.base(base) + "/channels").openConnection();
                c.setConnectTimeout(2500);
                c.setReadTimeout(2500);
                try {
                    int code = c.getResponseCode();
                    // Any status except 200 becomes an error such as "HTTP 503" and takes the
                    // catch path.
                    if (code != 200) throw new IOException("HTTP " + code);
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                    r.close();
                    // A missing channelId makes getString throw and fails the whole poll; title
                    // defaults to "" and viewers to 0.
                    JSONArray arr = new JSONObject(sb.toString()).getJSONArray("channels");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        String cid = o.getString("channelId");
                        found.add(cid);
                        // title + live viewer count
                        meta.put(cid, new String[]{o.optString("title", ""), String.valueOf(o.optInt("viewers", 0))});
                    }
                } finally { c.disconnect(); }
            } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(); }
            final String err = error;
            runOnUiThread(() -> showChannels(found, err, meta));
        });
    }

    private void showChannels(List<String> live, String err, Map<String, String[]> meta) {
        // Drops results that arrive after onStop (player is null) or while the activity is going
        // away.
        if (isFinishing() || isDestroyed() || player == null) return;   // leaving the screen

        if (err != null) {
            // Clearing liveIds forces a rebuild on the next successful poll unless that poll's
            // list is also empty.
            liveIds.clear();
            tileList.removeAllViews();
            statusView.setText("Cannot reach server: " + Mask.ips(err) + " (tap Find server)");
            return;
        }

        channelMeta = meta;
        // List equality compares order as well, so [a, b] becoming [b, a] rebuilds the tiles,
        // while an identical list only relabels them.
        if (!live.equals(liveIds)) {
            liveIds.clear();
            liveIds.addAll(live);
            rebuildTiles();
        }
        updateTileTexts();
        // Sends a watch ping on every successful poll while a channel plays; a channel resumed
        // below gets its first ping on the next poll.
        pingWatching();

        // Resume mode: we arrived here to continue a channel we had selected.
        if (resumeId != null) {
            String id = resumeId;
            // Consumed once, so later polls do not restart the channel.
            resumeId = null;
            if (liveIds.contains(id)) { play(id); return; }
            // that channel is gone -> fall through to the normal picker/status
        }

        if (playingId == null) {
            // Stopped on the picker - never auto-start.
            statusView.setText(liveIds.isEmpty() ? "No live channels" : liveIds.size() + " live - tap one to watch");
        } else if (!liveIds.contains(playingId)) {
            handler.removeCallbacks(retryPlayback);
            player.stop();
            playerNote.setText(playingId + " has ended");
            playerNote.setVisibility(View.VISIBLE);
            statusView.setText(playingId + " has ended");
            playingId = null;
            showLiveControls();
            updateTileHighlight();
            updateChat();
        }
    }

    private String labelFor(String id) {
        String[] m = channelMeta.get(id);
        String title = m != null ? m[0] : "";
        String viewers = m != null ? m[1] : "0";
        // For id "cam1" with title "Desk" and 3 viewers this gives "Desk\ncam1   ● LIVE   3
        // watching"; with no title, only the second line.
        String line = id + "   \u25CF LIVE   " + viewers + " watching";
        return title.isEmpty() ? line : title + "\n" + line;
    }

    private void rebuildTiles() {
        tileList.removeAllViews();
        for (String id : liveIds) {
            TextView tile = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(72));
            lp.setMargins(dp(8), dp(4), dp(8), dp(4));
            tile.setLayoutParams(lp);
            tile.setGravity(Gravity.CENTER_VERTICAL);
            tile.setPadding(dp(16), 0, dp(16), 0);
            tile.setTextColor(0xFFFFFFFF);
            tile.setTextSize(16);
            // The channel id in the tag is how updateTileTexts and updateTileHighlight find each
            // tile's channel.
            tile.setTag(id);
            tile.setText(labelFor(id));
            tile.setOnClickListener(v -> play(id));
            tileList.addView(tile);
        }
        updateTileHighlight();
    }

    // update visible tile text in place (called every poll)
    private void updateTileTexts() {
        // Relabels tiles from their tags, so title and viewer changes need no rebuild.
        for (int i = 0; i < tileList.getChildCount(); i++) {
            View child = tileList.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof String && child instanceof TextView) {
                ((TextView) child).setText(labelFor((String) tag));
            }
        }
    }

    private void updateTileHighlight() {
        for (int i = 0; i < tileList.getChildCount(); i++) {
            View child = tileList.getChildAt(i);
            // The playing tile gets the first colour and every other tile the second; when
            // playingId is null, no tile matches.
            boolean selected = child.getTag() != null && child.getTag().equals(playingId);
            child.setBackgroundColor(selected ? 0xFF1976D2 : 0xFF455A64);
        }
    }

    // Reports us as watching the currently-playing channel.
    private void pingWatching() {
        // Channel, host and viewer id are read on the main thread before the task runs.
        String id = playingId;
        if (id == null) return;
        String base = host();
        String viewer = viewerId();
        executor.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(
                        Api.base(base) + "/watch?channel=" + id + "&viewer=" + viewer).openConnection();
                // A POST with both values in the query string and no body; reading the response
                // code sends the request, and any failure is ignored.
                c.setRequestMethod("POST");
                c.setConnectTimeout(2000);
                c.setReadTimeout(2000);
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) { }
        });
    }

    // stable per-install id, created once and kept in the preferences
    private String viewerId() {
        // Created on first use and kept in preferences; apply() writes it in the background.
        String v = prefs.getString("viewerId", null);
        if (v == null) {
            v = UUID.randomUUID().toString();
            prefs.edit().putString("viewerId", v).apply();
        }
        return v;
    }

    /** Re-run server discovery and save the host it finds. */
    private void findServer() {
        if (searching) return;
        searching = true;
        findBtn.setEnabled(false);
        statusView.setText("Searching for the server...");
        // The current host is read on the main thread and passed to ServerFinder.find on the
        // worker.
        final String saved = host();
        executor.execute(() -> {
            final String found = ServerFinder.find(saved);
            runOnUiThread(() -> {
                // The flag and button are reset even when the screen is going away.
                searching = false;
                findBtn.setEnabled(true);
                if (isFinishing() || isDestroyed()) return;
                if (found != null) {
                    // host() reads preferences on every call, so the next poll uses the new host.
                    prefs.edit().putString("host", found).apply();
                    statusView.setText("Server found");
                } else {
                    statusView.setText("Cannot reach streamhub.example - check the internet connection");
                }
            });
        });
    }
}
