package com.zalvinix.broadcaster;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps the radio reachable when you leave the Radio screen: while a station is selected, a compact bar
 * sits at the top of every screen (play/stop + now-playing, tap the bar to open the radio screen).
 *
 * Registered app-wide: it adds the bar to each activity's content view, and hides it when the radio is
 * off. Some screens (see SKIP) never get a bar.
 */
final class MiniRadioBar implements Application.ActivityLifecycleCallbacks, RadioPlayer.Listener {

    /** Screens where no bar is ever shown. */
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList(
            "RadioActivity", "CallActivity", "IncomingCallActivity", "MainActivity"));
    /** How often the now-playing refreshes WHILE the radio is playing and a screen is open. */
    private static final long POLL_MS = 15_000L;

    private final WeakHashMap<Activity, Bar> bars = new WeakHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Counts every resumed activity, SKIP screens included, so the poll keeps going while the
     * Radio screen is in front.
     */
    private int resumed = 0;
    private boolean polling = false;

    /** Watches the player app-wide, so a station started where no bar is (the Radio screen) polls too. */
    MiniRadioBar() { RadioPlayer.addWatcher(this); }

    @Override public void onRadioChanged() { startPolling(); }

    /** Start the visible-only refresh loop if it isn't running and the radio is up. */
    private void startPolling() {
        // The flag keeps a single loop running; only the poll itself clears it.
        if (polling || !RadioPlayer.playing()) return;
        polling = true;
        handler.post(poll);
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // The loop ends itself when nothing is resumed or the radio has stopped; startPolling
            // restarts it.
            if (resumed <= 0 || !RadioPlayer.playing()) { polling = false; return; }
            // Station and host are read on the main thread before the request, so the reply is
            // checked against the station it was asked for.
            final long id = RadioPlayer.lastStationId();
            final String host = RadioPlayer.lastHost();
            pool.execute(() -> {
                Api.Result r = Api.get(host, "/api/radio/now?station=" + id, null);
                if (r.code != 200) return;
                JSONObject j = r.json();
                JSONObject now = j.optJSONObject("now");
                JSONObject talk = j.optJSONObject("talk");
                // A live talk segment wins over the track. label falls back to title, then to "".
                final String text = talk != null ? "On the mic: " + j.optString("djName", "the DJ")
                        : (now != null ? now.optString("label", now.optString("title", "")) : "");
                handler.post(() -> {            // the station may have changed while this was in flight
                    if (RadioPlayer.lastStationId() == id) RadioPlayer.setNowText(text);
                });
            });
            // Fixed 15 s cadence regardless of the request's outcome; slow replies queue on the
            // single-thread pool.
            handler.postDelayed(this, POLL_MS);
        }
    };

    @Override public void onActivityResumed(Activity a) {
        resumed++;
        // resumed is counted before this check, so skipped screens still keep the poll alive.
        if (SKIP.contains(a.getClass().getSimpleName())) return;
        Bar bar = bars.get(a);
        if (bar == null) {
            View content = a.findViewById(android.R.id.content);
            // Nothing is stored on failure, so each resume retries the lookup.
            if (!(content instanceof FrameLayout)) return; // can't host the bar here — simply no bar
            bar = new Bar(a, (ViewGroup) content);
            bar.onPlay = this::startPolling;
            bars.put(a, bar);
        }
        // Only resumed screens watch the player. The posted update below catches changes missed
        // while paused.
        RadioPlayer.addWatcher(bar);
        bar.content.post(bar::update); // after layout, so the bar measures against real insets
        startPolling();
    }

    @Override public void onActivityPaused(Activity a) {
        resumed = Math.max(0, resumed - 1);
        Bar bar = bars.get(a);
        if (bar != null) RadioPlayer.removeWatcher(bar);
    }

    @Override public void onActivityDestroyed(Activity a) {
        Bar bar = bars.remove(a);
        if (bar != null) RadioPlayer.removeWatcher(bar);
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

    /** One bar bound to one screen's content view. */
    private static final class Bar implements RadioPlayer.Listener {
        final Activity activity;
        final ViewGroup content;
        final int baseTop;                 // the content's own top padding, so insets add cleanly on top
        final LinearLayout view;
        final TextView dot, text, toggle, close;
        Runnable onPlay;     // host hook: called on an explicit "play" tap, so the poll restarts
        int shownHeight = 0; // push-down currently applied, so a layout pass never double-shifts

        Bar(Activity a, ViewGroup content) {
            this.activity = a;
            this.content = content;
            // Captured once; setTop always adds to this value, never to the current padding.
            this.baseTop = content.getPaddingTop();
            float d = a.getResources().getDisplayMetrics().density;
            view = new LinearLayout(a);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setBackgroundColor(Color.rgb(22, 32, 42));
            view.setPadding((int)(12*d), 0, (int)(4*d), 0);
            view.setElevation(6*d);   // lift the bar above the screen's own chrome

            dot = new TextView(a);
            dot.setText("●");            // status dot: its color shows playing vs idle
            dot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            dot.setPadding(0, 0, (int)(8*d), 0);
            text = new TextView(a);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            toggle = button(a, d);
            close = button(a, d);
            close.setText("✕");
            close.setTextColor(Color.rgb(159, 176, 192));
            view.addView(dot);
            view.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            view.addView(toggle);
            view.addView(close);

            text.setGravity(Gravity.CENTER_VERTICAL);
            View.OnClickListener open = v -> activity.startActivity(new Intent(activity, RadioActivity.class));
            text.setOnClickListener(open);
            dot.setOnClickListener(open);
            toggle.setOnClickListener(v -> {
                if (RadioPlayer.playing()) RadioPlayer.pause();
                else {
                    RadioPlayer.resume(activity);
                    if (onPlay != null) onPlay.run();
                }
            });
            close.setOnClickListener(v -> RadioPlayer.stop());
            // Hidden until update() sees a station.
            view.setVisibility(View.GONE);

            // Overlay the bar at the top of the content; the content is shifted down through its own
            // top padding (see setTop).
            if (content instanceof FrameLayout) content.setClipToPadding(false);
            content.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int)(36*d), Gravity.TOP));
        }

        private static TextView button(Activity a, float d) {
            TextView b = new TextView(a);
            b.setTextColor(Color.WHITE);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            b.setGravity(Gravity.CENTER);
            b.setMinWidth((int)(40*d));
            b.setPadding((int)(8*d), 0, (int)(8*d), 0);
            b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            return b;
        }

        @Override public void onRadioChanged() { update(); }

        void update() {
            // Station id 0 means no station is selected.
            boolean show = RadioPlayer.lastStationId() != 0;
            float d = activity.getResources().getDisplayMetrics().density;
            if (!show) {
                // The radio is off: withdraw the bar and give the claimed top inset back.
                if (view.getVisibility() == View.GONE) return;
                view.setVisibility(View.GONE);
                setTop(0);
                return;
            }
            boolean on = RadioPlayer.playing();
            String now = RadioPlayer.nowText();
            String line = RadioPlayer.lastStationName() + (now.isEmpty() ? "" : "  ·  " + now);
            if (!line.contentEquals(text.getText())) text.setText(line); // don't thrash the field
            dot.setTextColor(on ? Color.rgb(229, 72, 77) : Color.rgb(107, 122, 137)); // red "on air" / grey idle
            String t = on ? "■" : "▶";
            if (!t.contentEquals(toggle.getText())) toggle.setText(t);
            toggle.setContentDescription(on ? "Stop the radio" : "Play the radio");
            close.setContentDescription("Close the radio");
            close.setVisibility(on ? View.GONE : View.VISIBLE); // close is only offered while not playing
            int extra = statusBarOverlap();        // the bar paints under the status bar, so keep it clear
            // At density 2.75, 36 dp is 99 px; with a 66 px status bar fully overlapped, h = 165.
            int h = (int)(36*d) + extra;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp.height != h) { lp.height = h; view.setLayoutParams(lp); } // only on a real change
            // Top padding equal to the overlap keeps the controls below the status bar inside the
            // taller bar.
            view.setPadding(view.getPaddingLeft(), extra, view.getPaddingRight(), 0);
            view.setVisibility(View.VISIBLE);
            setTop(h);
        }

        /** Push the content down by the bar's height — only when it actually changed, so a layout
         *  pass that re-runs update() can never stack the push-down repeatedly. */
        private void setTop(int h) {
            if (h == shownHeight) return;
            shownHeight = h;
            content.setPadding(content.getPaddingLeft(), baseTop + h,
                    content.getPaddingRight(), content.getPaddingBottom());
            // FrameLayout places the TOP-gravity bar at the top padding, which now includes h.
            // Shifting it up by h puts it back at baseTop, over the freed strip. Clip-to-padding
            // is off, so it still draws there.
            view.setTranslationY(-h); // show the bar in the very top strip
        }

        /** Height of the system status bar if the content view underlaps it (0 otherwise). */
        private int statusBarOverlap() {
            int[] loc = new int[2];
            content.getLocationOnScreen(loc);
            // Resolves the platform's status bar dimension. If it is absent, sb is 0 and no
            // overlap is reported.
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int sb = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
            // With sb 66 and the content top at 24, 42 px still sit under the status bar.
            if (loc[1] > 0 && loc[1] < sb) return sb - loc[1]; // partially under the bar
            // getHeight() > 0 filters out a view that isn't laid out yet, whose location also
            // reads 0.
            if (loc[1] == 0 && content.getHeight() > 0) return sb;        // fully under it
            return 0;
        }
    }
}
