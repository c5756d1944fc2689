/*
 * Shows a full-screen incoming-call prompt, built in code from the intent extras, that rings while
 * visible and asks the server for the call's state every two seconds. onStart starts the ringer
 * and the poll loop, and onStop cancels both. Each poll sends its request on a single-thread
 * executor and applies the result on the UI thread, closing the screen when the call is unknown,
 * ended or no longer INVITED. Accept or Decline posts the answer on a new thread, opens the call
 * screen after a successful accept, and then closes. The finishing flag makes
 * CallMonitor.ringFinished fire once, from close or from onDestroy.
 */
package com.zalvinix.broadcaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/** Incoming-call screen: caller, Accept / Decline, and it keeps watching the call state server-side.
 * If the caller cancels while we ring, it closes; a call that's no longer INVITED (or a dead session)
 * closes it too. Only Accept/Decline dismisses it otherwise (no back-dismiss). */
public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; without EXTRA_ID the screen finishes at once.
     */
    static final String EXTRA_ID = "id";
    static final String EXTRA_FROM = "from";
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_GROUP = "group";
    static final String EXTRA_ROOM_TITLE = "roomTitle";
    static final String EXTRA_BY = "by";
    static final String EXTRA_WITH = "with";

    /**
     * Delay between state polls; the first poll runs as soon as onStart posts it.
     */
    private static final long POLL_MS = 2000;

    private SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so poll requests run one at a time in order; after shutdownNow in onDestroy,
     * execute throws RejectedExecutionException, which checkStillRinging catches.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String callId;
    private TextView countdown;
    private Button acceptBtn, declineBtn;
    /**
     * Set when the screen starts closing; close, onDestroy and late poll results check it so
     * ringFinished is reported only once.
     */
    private boolean finishing = false;

    /**
     * Converts dp to pixels with the screen density, rounded; for example 24 at density 2.75 gives
     * 66.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("vstream", MODE_PRIVATE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        callId = getIntent().getStringExtra(EXTRA_ID);
        String from = getIntent().getStringExtra(EXTRA_FROM);
        // A missing video extra counts as a video call.
        boolean video = getIntent().getBooleanExtra(EXTRA_VIDEO, true);
        boolean group = getIntent().getBooleanExtra(EXTRA_GROUP, false);
        String roomTitle = getIntent().getStringExtra(EXTRA_ROOM_TITLE);
        String by = getIntent().getStringExtra(EXTRA_BY);
        String with = getIntent().getStringExtra(EXTRA_WITH);
        // A non-empty by extra is shown as the caller instead of from.
        String caller = by != null && !by.isEmpty() ? by : from;
        // callId stays null on this path, so onStart skips ringing and polling and onDestroy skips
        // the ringFinished report.
        if (callId == null) { finish(); return; }

        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER_HORIZONTAL);
        v.setPadding(dp(24), dp(72), dp(24), dp(40));

        TextView kind = new TextView(this);
        kind.setText(group ? "Incoming group " + (video ? "video" : "voice") + " call" : "Incoming " + (video ? "video" : "voice") + " call");
        kind.setTextSize(18);
        kind.setGravity(Gravity.CENTER);
        v.addView(kind);

        TextView name = new TextView(this);
        name.setText(caller != null ? caller : "");
        name.setTextSize(34);
        name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(24), 0, dp(8));
        v.addView(name);

        TextView room = new TextView(this);
        // A non-empty with takes precedence over roomTitle; with neither, the line stays blank.
        if (with != null && !with.isEmpty()) room.setText("with " + with);
        else room.setText(roomTitle != null && !roomTitle.isEmpty() ? "through " + roomTitle : "");
        room.setTextSize(16);
        room.setGravity(Gravity.CENTER);
        v.addView(room);

        countdown = new TextView(this);
        countdown.setText("Ringing...");
        countdown.setTextSize(16);
        countdown.setGravity(Gravity.CENTER);
        countdown.setPadding(0, dp(24), 0, 0);
        v.addView(countdown);

        View spacer = new View(this);
        // Zero height with weight 1 takes all spare vertical space and pushes the button row to
        // the bottom.
        v.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        declineBtn = new Button(this);
        declineBtn.setText("Decline");
        declineBtn.setTextColor(0xFFFFFFFF);
        declineBtn.setBackgroundTintList(ColorStateList.valueOf(0xFFC62828));
        declineBtn.setOnClickListener(x -> answer(false));
        acceptBtn = new Button(this);
        acceptBtn.setText("Accept");
        acceptBtn.setTextColor(0xFFFFFFFF);
        acceptBtn.setBackgroundTintList(ColorStateList.valueOf(0xFF2E7D32));
        acceptBtn.setOnClickListener(x -> answer(true));
        // Both buttons share these params; zero width with weight 1 splits the row evenly between
        // them.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        bp.setMargins(dp(8), 0, dp(8), 0);
        row.addView(declineBtn, bp);
        row.addView(acceptBtn, bp);
        v.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(v);
    }

    @Override protected void onStart() {
        super.onStart();
        if (callId != null) {
            Ringer.start(this);
            // Posted with no delay, so the first check runs right away; poll then reschedules
            // itself.
            handler.post(poll); // poll the server-side call state while visible
        }
    }

    @Override protected void onStop() {
        super.onStop();
        handler.removeCallbacks(poll);
        Ringer.stop(); // stop the ring whenever we leave, so we never ring blind in the background
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        Ringer.stop();
        // shutdownNow interrupts a request in flight and makes later execute calls fail.
        executor.shutdownNow();
        // Destroyed without going through close(): report the ring as finished.
        if (callId != null && !finishing) { finishing = true; CallMonitor.ringFinished(callId, false); }
    }

    @Override public void onBackPressed() { /* disabled: only Accept/Decline dismisses the call screen */ }

    /** Server-side truth: still INVITED & not ended → keep ringing; anything else (cancelled / taken) → close. */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            checkStillRinging();
            // Reschedules on every run; only removeCallbacks in onStop ends the loop.
            handler.postDelayed(this, POLL_MS);
        }
    };

    private void checkStillRinging() {
        // Host and session are read here on the UI thread, before the request is handed to the
        // executor.
        String host = prefs.getString("host", "");
        String token = prefs.getString("session", "");
        try {
            executor.execute(() -> {
                Api.Result r = Api.get(host, "/api/calls/state?id=" + callId, token);
                runOnUiThread(() -> {
                    // A result that arrives after the screen began closing is ignored.
                    if (isFinishing() || isDestroyed() || finishing) return;
                    if (r.code == 404 || r.code == 401) { close(false); return; } // call unknown / session gone
                    if (r.code != 200) return;                                    // transient error: keep ringing
                    JSONObject call = r.json().optJSONObject("call");
                    // For example, myState ACCEPTED or ended true closes the screen, while INVITED
                    // with ringLeft 12 shows "Ringing... 12s".
                    if (call == null || call.optBoolean("ended") || !"INVITED".equals(call.optString("myState"))) {
                        close(false); // cancelled by the caller, or we already answered elsewhere
                        return;
                    }
                    countdown.setText("Ringing... " + call.optInt("ringLeft") + "s");
                });
            });
        } catch (RejectedExecutionException ignored) {}
    }

    private void close(boolean dismiss) {
        if (finishing) return; // close() can fire twice (a poll + the decision); finish the screen once
        finishing = true;
        // Every call site in this class passes false for dismiss.
        CallMonitor.ringFinished(callId, dismiss);
        finish();
    }

    private void answer(boolean accept) {
        // Disabling both buttons blocks a second answer while the request is pending.
        acceptBtn.setEnabled(false);
        declineBtn.setEnabled(false);
        Ringer.stop(); // kill the ring the instant you choose, not after the request round-trip
        String host = prefs.getString("host", "");
        String token = prefs.getString("session", "");
        new Thread(() -> {
            Api.Result r = Api.post(host, accept ? "/api/calls/accept" : "/api/calls/decline", Api.form("id", callId), token);
            runOnUiThread(() -> {
                // A 401 clears the stored account, and the screen still closes below.
                if (r.code == 401) Account.clear(prefs);
                if (accept && r.code == 200) {
                    // The hand-off is reported before CallActivity starts and before close reports
                    // ringFinished.
                    CallMonitor.callScreenOpened(callId); // hand the call over to the call screen
                    Intent i = new Intent(this, CallActivity.class);
                    i.putExtra("id", callId);
                    startActivity(i);
                } else if (r.code != 200) {
                    // Code 0 is shown as an unreachable server and other failures show the
                    // server's error text; in both cases the screen then closes.
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                }
                close(false); // close the ringing screen
            });
        }).start();
    }
}
