/*
 * Shows the server's radio stations as a scrolling list and plays the tapped one through
 * RadioPlayer, which keeps the playback state for the whole app in static fields. onCreate builds
 * every view in code. onStart fetches the station list on a background thread and fills the list
 * on the UI thread. Between onResume and onPause the screen is a RadioPlayer watcher, so show()
 * redraws the current-station panel whenever the player reports a change.
 */
package com.zalvinix.broadcaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The station list of the server; a tap plays a station through RadioPlayer. The station playing is
 * shown at the top with its now-playing text and play/pause and stop controls (the mini bar is not
 * shown on this screen).
 */
public class RadioActivity extends AppCompatActivity implements RadioPlayer.Listener {
    /**
     * Read once in onCreate; load() takes the server address from its "host" key and hands it to
     * every station row.
     */
    private SharedPreferences prefs;
    private TextView status;
    private LinearLayout list;
    /**
     * Panel for the current station; show() hides it with GONE whenever RadioPlayer has no station
     * selected.
     */
    private LinearLayout current;
    private TextView currentName, currentNow;
    /**
     * Only show() sets its label; the click handler asks RadioPlayer.playing() at tap time instead
     * of trusting the label.
     */
    private Button toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("vstream", MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(4), dp(16), dp(4));
        TextView back = ProfileUi.text(this, "\u2039", 30, true);
        back.setPadding(dp(10), 0, dp(14), dp(4));
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        bar.addView(ProfileUi.text(this, "Radio", 20, true));
        root.addView(bar);

        // The station playing: name, now-playing text and the controls. Hidden while none is selected.
        current = new LinearLayout(this);
        current.setOrientation(LinearLayout.VERTICAL);
        current.setPadding(dp(16), dp(10), dp(16), dp(10));
        current.setBackgroundColor(ProfileUi.dark(this) ? 0xFF1E2A38 : 0xFFE3F2FD);
        currentName = ProfileUi.text(this, "", 16, true);
        current.addView(currentName);
        currentNow = ProfileUi.text(this, "", 14, false);
        current.addView(currentNow);
        LinearLayout controls = new LinearLayout(this);
        toggle = new Button(this);
        toggle.setOnClickListener(v -> {
            // resume() returns at once if stop() has cleared the station, but the panel and this
            // button are hidden in that state anyway.
            if (RadioPlayer.playing()) RadioPlayer.pause(); else RadioPlayer.resume(this);
        });
        controls.addView(toggle);
        Button stop = new Button(this);
        stop.setText("Stop");
        // stop() releases the player, sets the station id to 0 and notifies watchers, so show()
        // then hides this panel.
        stop.setOnClickListener(v -> RadioPlayer.stop());
        controls.addView(stop);
        current.addView(controls);
        root.addView(current);

        ScrollView scroll = new ScrollView(this);
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(12), 0, dp(12), dp(24));
        status = ProfileUi.text(this, "Loading...", 14, false);
        status.setPadding(dp(4), dp(8), 0, dp(8));
        inner.addView(status);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        inner.addView(list);
        scroll.addView(inner);
        // A height of 0 with weight 1 gives the scroll area all the height left below the top bar
        // and the panel.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every onStart refreshes the station list each time the screen comes back
        // into view.
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the screen in front watches the player; show() catches changes made meanwhile.
        RadioPlayer.addWatcher(this);
        show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the watcher here stops a hidden screen being redrawn, and stops RadioPlayer's
        // static watcher list holding on to this activity.
        RadioPlayer.removeWatcher(this);
    }

    /**
     * RadioPlayer.changed() always delivers this on the main thread, even for changes made on
     * other threads, so views can be touched directly.
     */
    @Override public void onRadioChanged() { show(); }

    private int dp(int v) {
        return ProfileUi.dp(this, v);
    }

    /** Reflect the player: the station, its now-playing text, and Pause while playing / Play while not. */
    private void show() {
        // The id is 0 before anything has been played and again after stop().
        if (RadioPlayer.lastStationId() == 0) { current.setVisibility(View.GONE); return; }
        current.setVisibility(View.VISIBLE);
        currentName.setText(RadioPlayer.lastStationName());
        String now = RadioPlayer.nowText();
        currentNow.setText(now);
        // An empty now-playing text hides its line instead of leaving a blank gap, for example
        // right after play() clears the text.
        currentNow.setVisibility(now.isEmpty() ? View.GONE : View.VISIBLE);
        toggle.setText(RadioPlayer.playing() ? "Pause" : "Play");
    }

    private void load() {
        // Read on the UI thread before the worker starts. An empty host is passed on to Api
        // unchanged.
        final String host = prefs.getString("host", "");
        new Thread(() -> {
            // A blocking network call, which is why it runs off the main thread.
            Api.Result r = Api.get(host, "/api/radio/stations", null);
            runOnUiThread(() -> {
                // The reply can arrive after the user has left the screen, so a finishing or
                // destroyed activity's views are not touched.
                if (isFinishing() || isDestroyed()) return;
                // Cleared first, so reloading on each onStart never duplicates rows, and a failed
                // request leaves the list empty.
                list.removeAllViews();
                if (r.code != 200) {
                    status.setVisibility(View.VISIBLE);
                    status.setText(r.error());
                    return;
                }
                JSONArray stations = r.json().optJSONArray("stations");
                // A reply with no "stations" array counts as zero stations, so the "No stations
                // yet." message shows.
                int count = stations == null ? 0 : stations.length();
                status.setVisibility(count != 0 ? View.GONE : View.VISIBLE);
                // The text is set even when the status line is hidden, so it is ready for the case
                // where count is 0.
                status.setText("No stations yet.");
                for (int i = 0; i < count; i++) {
                    JSONObject o = stations.optJSONObject(i);
                    // Entries that are not JSON objects are skipped without a row.
                    if (o != null) list.addView(row(o, host));
                }
            });
        }).start();
    }

    private View row(JSONObject o, String host) {
        // optLong gives 0 when "id" is missing, the same value show() reads as no station
        // selected.
        final long id = o.optLong("id");
        final String name = o.optString("name");
        final String url = o.optString("url");
        TextView row = ProfileUi.text(this, name, 16, false);
        row.setPadding(dp(6), dp(14), dp(6), dp(14));
        // The host goes along so RadioPlayer can run the URL through Api.fixHls and remember it as
        // lastHost().
        row.setOnClickListener(v -> RadioPlayer.play(this, host, id, name, url));
        return row;
    }
}
