package com.zalvinix.broadcaster;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watches for incoming calls from anywhere in the app.
 *
 * It hangs off Application's lifecycle callbacks rather than any one
 * Activity. Polling happens only while an Activity of this app is started.
 *
 * One thread at a time, one timer, nothing else.
 */
final class CallMonitor implements Application.ActivityLifecycleCallbacks {

    /** How often to poll while an Activity is on screen. */
    private static final long POLL_MS = 3_000;

    /** How often to re-ask the server whether it has the feature at all. */
    private static final long FEATURES_MS = 60_000;

    /** How often to re-ask while the feature is off. */
    private static final long FEATURES_RETRY_MS = 15_000;

    /** After a call screen closes, ignore the same CURRENT row briefly. */
    private static final long LEFT_GRACE_MS = 10_000;

    /**
     * The single monitor for the process. Every static entry point below is a no-op or returns a
     * default until install has run.
     */
    private static CallMonitor instance;

    /**
     * Only the first call registers the callbacks, so activity counts are never doubled by a
     * second install.
     */
    static void install(Application app) {
        if (instance == null) {
            instance = new CallMonitor(app);
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    /** Whether the server has the calling feature. */
    static boolean callsEnabled() {
        return instance != null && instance.enabled;
    }

    /** Missed calls as last reported by the server. */
    static int missedCount() {
        return instance == null ? 0 : instance.missed;
    }

    /** The call screen reports itself so polling stays out of its way. */
    static void callScreenOpened(String callId) {
        if (instance != null) {
            instance.screenId = callId;
        }
    }

    static void callScreenClosed(String callId) {
        if (instance == null) {
            return;
        }
        // Only a matching id clears the open screen, so a late close from an older call screen
        // does not clear a newer one.
        if (callId.equals(instance.screenId)) {
            instance.screenId = "";
        }
        // Recorded even when the id did not match, so handle will not reopen this call for
        // LEFT_GRACE_MS while the server still reports it as current.
        instance.leftId = callId;
        instance.leftAt = SystemClock.elapsedRealtime();
    }

    /**
     * A ringing screen reports how it ended. A dismissed call is remembered
     * so polling does not ring it again.
     */
    static void ringFinished(String callId, boolean dismissed) {
        if (instance == null) {
            return;
        }
        if (callId.equals(instance.ringingId)) {
            instance.ringingId = "";
        }
        if (dismissed) {
            // Bounds the set. Once it holds 51 ids it is emptied before the add. Calls dismissed
            // earlier can then ring again if the server still lists them.
            if (instance.dismissed.size() > 50) {
                instance.dismissed.clear();
            }
            instance.dismissed.add(callId);
        }
    }

    private final Application app;
    private final SharedPreferences prefs;
    /**
     * loop and handle run on the main thread. screenId, ringingId, dismissed and started are plain
     * fields kept to that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so polls and feature checks never overlap. featuresChecked is only touched
     * there.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<String> dismissed = new HashSet<>();

    /** Activities on screen. The timer runs only while this is non-zero. */
    private int started = 0;

    private volatile boolean enabled = false;
    private volatile int missed = 0;
    private volatile boolean polling = false;
    private long featuresChecked = 0;

    private String screenId = "";   //call screen currently open
    private String ringingId = "";  //ringing screen currently open
    private String leftId = "";
    private long leftAt = 0L;

    private CallMonitor(Application app) {
        this.app = app;
        this.prefs = app.getSharedPreferences("vstream", Context.MODE_PRIVATE);
    }

    @Override public void onActivityStarted(Activity a) {
        started++;
        // Starts the timer only on the 0 to 1 transition. Removing first keeps a single pending
        // loop.
        if (started == 1) {
            handler.removeCallbacks(loop);
            handler.post(loop);
        }
    }

    @Override public void onActivityStopped(Activity a) {
        started--;
        // Clamped because a stop can arrive without a counted start, for example for an Activity
        // started before install.
        if (started <= 0) {
            started = 0;
            handler.removeCallbacks(loop);
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}

    private final Runnable loop = new Runnable() {
        @Override public void run() {
            if (started <= 0) {
                return;
            }
            pollAsync();
            // Reschedules every POLL_MS whatever the poll's outcome. pollAsync skips a tick while
            // the previous poll is still running.
            handler.postDelayed(this, POLL_MS);
        }
    };

    private void pollAsync() {
        if (polling || !Account.signedIn(prefs)) {
            return;
        }
        String host = prefs.getString("host", "");
        if (host.isEmpty()) {
            return;
        }
        String session = prefs.getString("session", "");
        // Set before queueing and cleared in finally or on rejection, so the flag cannot stay true
        // and stop polling for good.
        polling = true;
        try {
            executor.execute(() -> {
                try {
                    pollOnce(host, session);
                } finally {
                    polling = false;
                }
            });
        } catch (RejectedExecutionException e) {
            polling = false;
        }
    }

    private void pollOnce(String host, String session) {
        long now = SystemClock.elapsedRealtime();
        // Rechecked every 60 s while the feature is on and every 15 s while it is off.
        // featuresChecked == 0 forces a check on the first poll.
        long interval = enabled ? FEATURES_MS : FEATURES_RETRY_MS;
        if (featuresChecked == 0 || now - featuresChecked > interval) {
            Api.Result features = Api.get(host, "/api/calls/features", null);
            // Other results, including no response, leave featuresChecked as it was, so the check
            // is retried on the next poll.
            if (features.code == 200) {
                enabled = features.json().optBoolean("calls", false);
                featuresChecked = now;
            } else if (features.code == 404) {
                //The server has no calls feature.
                enabled = false;
                featuresChecked = now;
            }
        }
        // Clears the count so callers do not show a stale missed count while calls are off.
        if (!enabled) {
            missed = 0;
            return;
        }
        Api.Result poll = Api.get(host, "/api/calls/poll", session);
        if (poll.code == 401) {
            Account.clear(prefs);
            return;
        }
        // A missing poll endpoint is treated like a missing feature and is rechecked after
        // FEATURES_RETRY_MS.
        if (poll.code == 404) {
            enabled = false;
            featuresChecked = now;
            missed = 0;
            return;
        }
        if (poll.code != 200) {
            return;   //Any other failure keeps the last state
        }
        final JSONObject json = poll.json();
        // Handed to the main thread because handle reads and writes the screen fields and starts
        // activities.
        handler.post(() -> handle(json));
    }

    private void handle(JSONObject state) {
        missed = state.optInt("missed", 0);

        JSONObject current = state.optJSONObject("current");
        // A current call takes priority. Incoming calls are not rung while the server reports one.
        if (current != null) {
            String id = current.optString("id");
            // Example: the screen closed at t=100000 ms. A poll at 105000 ms skips the call, and
            // one at 111000 ms reopens it if it is still current.
            boolean justLeft = id.equals(leftId)
                    && SystemClock.elapsedRealtime() - leftAt < LEFT_GRACE_MS;
            if (!id.equals(screenId) && !justLeft) {
                openCall(id);
            }
            return;
        }
        JSONArray incoming = state.optJSONArray("incoming");
        if (incoming == null || incoming.length() == 0) {
            return;
        }
        //Only ring while no call screen is open.
        if (!screenId.isEmpty()) {
            return;
        }
        // Only the first incoming call is considered. Later ones wait until it is gone or
        // dismissed.
        JSONObject call = incoming.optJSONObject(0);
        if (call == null) {
            return;
        }
        String id = call.optString("id");
        // Without the ringingId check, every poll would relaunch the ringing screen for the same
        // call.
        if (id.equals(ringingId) || dismissed.contains(id)) {
            return;
        }
        ring(call);
    }

    private void openCall(String callId) {
        // Set before starting so the next poll sees this screen as open.
        screenId = callId;
        Intent intent = new Intent(app, CallActivity.class);
        intent.putExtra("id", callId);
        // NEW_TASK is required when starting from the Application context. SINGLE_TOP reuses the
        // screen if it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.startActivity(intent);
    }

    private void ring(JSONObject call) {
        ringingId = call.optString("id");
        Intent intent = new Intent(app, IncomingCallActivity.class);
        intent.putExtra("id", ringingId);
        intent.putExtra("from", call.optString("initiator"));
        intent.putExtra("video", call.optBoolean("video"));
        intent.putExtra("group", call.optBoolean("group"));
        intent.putExtra("roomTitle", call.optString("roomTitle"));
        //List the joined participants other than the inviter and this user.
        String by = call.optString("invitedBy");
        String me = prefs.getString("username", "");
        StringBuilder with = new StringBuilder();
        JSONArray people = call.optJSONArray("participants");
        if (people != null) {
            for (int i = 0; i < people.length(); i++) {
                JSONObject p = people.optJSONObject(i);
                // Only JOINED participants are named. The inviter and this user are matched
                // case-insensitively. Example: alice and carol joined, bob invited, by=alice gives
                // "carol".
                if (p == null || !"JOINED".equals(p.optString("state"))) {
                    continue;
                }
                String name = p.optString("name");
                if (name.equalsIgnoreCase(by) || name.equalsIgnoreCase(me)) {
                    continue;
                }
                if (with.length() > 0) {
                    with.append(", ");
                }
                with.append(name);
            }
        }
        intent.putExtra("by", by);
        intent.putExtra("with", with.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.startActivity(intent);
    }
}
