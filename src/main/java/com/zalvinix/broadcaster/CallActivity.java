package com.zalvinix.broadcaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/** The screen of a running call: voice or video, who is in it and in what state, Hang up and Add people.
 * It polls the server-side call state while visible and closes when the call ends. It carries no sound
 * or video. Whoever opens it has already reported it to CallMonitor; it reports its own closing. */
public class CallActivity extends AppCompatActivity {

    static final String EXTRA_ID = "id";

    private static final long POLL_MS = 2000;

    private SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** One worker, so state checks run one at a time and in order; after shutdownNow they are refused. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String callId;
    private TextView kind, status;
    private LinearLayout people;
    private Button addBtn, hangupBtn;

    /** From the last state read: video call, its room ("" when none), and who is in it (JOINED or INVITED). */
    private boolean video = false;
    private String room = "";
    private final Set<String> inCall = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /** Set once the screen is closing, so late replies and a second close do nothing. */
    private boolean closing = false;

    private int dp(int v) {
        return ProfileUi.dp(this, v);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("vstream", MODE_PRIVATE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        callId = getIntent().getStringExtra(EXTRA_ID);
        // Without an id there is nothing to show or leave.
        if (callId == null || callId.isEmpty()) { callId = null; finish(); return; }

        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER_HORIZONTAL);
        v.setPadding(dp(24), dp(56), dp(24), dp(40));

        kind = new TextView(this);
        kind.setText("Call");
        kind.setTextSize(26);
        kind.setTypeface(kind.getTypeface(), android.graphics.Typeface.BOLD);
        kind.setGravity(Gravity.CENTER);
        v.addView(kind);

        status = new TextView(this);
        status.setText("Connecting...");
        status.setTextSize(16);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(8), 0, dp(16));
        v.addView(status);

        ScrollView scroll = new ScrollView(this);
        people = new LinearLayout(this);
        people.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(people);
        v.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addBtn = new Button(this);
        addBtn.setText("Add people");
        addBtn.setEnabled(false); // until the first state tells video/room/participants
        addBtn.setOnClickListener(x -> addPeople());
        hangupBtn = new Button(this);
        hangupBtn.setText("Hang up");
        hangupBtn.setTextColor(0xFFFFFFFF);
        hangupBtn.setBackgroundTintList(ColorStateList.valueOf(0xFFC62828));
        hangupBtn.setOnClickListener(x -> hangUp());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        bp.setMargins(dp(8), 0, dp(8), 0);
        row.addView(addBtn, bp);
        row.addView(hangupBtn, bp);
        v.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(v);
    }

    /** CallMonitor opens this screen SINGLE_TOP: a different current call replaces the one shown. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String id = intent.getStringExtra(EXTRA_ID);
        if (callId == null || id == null || id.isEmpty() || id.equals(callId) || closing) return;
        setIntent(intent);
        CallMonitor.callScreenClosed(callId);
        callId = id;
        inCall.clear();
        people.removeAllViews();
        addBtn.setEnabled(false);
        kind.setText("Call");
        status.setText("Connecting...");
        checkState();
    }

    @Override protected void onStart() {
        super.onStart();
        // Posted, not delayed, so the first check runs at once and then every POLL_MS while visible.
        if (callId != null) handler.post(poll);
    }

    @Override protected void onStop() {
        super.onStop();
        handler.removeCallbacks(poll);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(poll);
        executor.shutdownNow();
        // Lets CallMonitor reopen this call, if still current, only after its grace period.
        if (callId != null) CallMonitor.callScreenClosed(callId);
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            checkState();
            handler.postDelayed(this, POLL_MS);
        }
    };

    private void checkState() {
        String host = prefs.getString("host", "");
        String token = prefs.getString("session", "");
        final String id = callId;
        try {
            executor.execute(() -> {
                Api.Result r = Api.get(host, "/api/calls/state?id=" + id, token);
                runOnUiThread(() -> {
                    // A reply for another call, or one landing after close or destroy, is dropped.
                    if (isFinishing() || isDestroyed() || closing || !id.equals(callId)) return;
                    if (r.code == 404) { close("The call has ended"); return; }      // call unknown
                    if (r.code == 401) { close("Signed out - the call has ended"); return; } // session gone
                    if (r.code != 200) {                                              // transient: keep the call
                        if (r.code == 0) status.setText("Cannot reach the server");
                        return;
                    }
                    JSONObject call = r.json().optJSONObject("call");
                    if (call == null || call.optBoolean("ended")) { close("The call has ended"); return; }
                    show(call);
                });
            });
        } catch (RejectedExecutionException ignored) {}
    }

    private void show(JSONObject call) {
        video = call.optBoolean("video");
        room = call.optString("room", "");
        kind.setText(video ? "Video call" : "Voice call");
        String me = prefs.getString("username", "");
        inCall.clear();
        people.removeAllViews();
        int joined = 0;
        JSONArray ps = call.optJSONArray("participants");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject p = ps.optJSONObject(i);
            if (p == null) continue;
            String name = p.optString("name");
            String state = p.optString("state");
            if ("JOINED".equals(state)) joined++;
            if ("JOINED".equals(state) || "INVITED".equals(state)) inCall.add(name);
            TextView line = new TextView(this);
            line.setText(name + (name.equalsIgnoreCase(me) ? " (you)" : "") + "  \u00b7  " + stateLabel(state));
            line.setTextSize(17);
            line.setPadding(0, dp(6), 0, dp(6));
            people.addView(line);
        }
        status.setText(joined <= 1 ? "Ringing..." : "In the call");
        addBtn.setEnabled(true);
    }

    static String stateLabel(String state) {
        switch (state) {
            case "JOINED": return "joined";
            case "INVITED": return "ringing";
            case "LEFT": return "left";
            case "DECLINED": return "declined";
            case "MISSED": return "missed";
            default: return state.toLowerCase(Locale.ROOT);
        }
    }

    private void addPeople() {
        // The limit counts everyone already in the call (this user included) against the call's size.
        int max = CallStarter.maxPeople(video) - inCall.size();
        PeoplePicker.pick(this, prefs, "Add people", "Add", room, new TreeSet<>(inCall), max,
                names -> CallStarter.addPeople(this, prefs, callId, names, this::checkState));
    }

    private void hangUp() {
        if (closing) return;
        addBtn.setEnabled(false);
        hangupBtn.setEnabled(false);
        String host = prefs.getString("host", "");
        String token = prefs.getString("session", "");
        final String id = callId;
        // Its own thread, so it neither waits behind a pending state check nor is cut by shutdownNow.
        new Thread(() -> {
            Api.Result r = Api.post(host, "/api/calls/leave", Api.form("id", id), token);
            runOnUiThread(() -> {
                if (r.code == 401) Account.clear(prefs);
                // 404: the call is already gone, which is what hanging up wants.
                if (r.code != 200 && r.code != 404) {
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                }
                close(null); // closes on every outcome
            });
        }).start();
    }

    /** Says why (when given) and closes the screen once. */
    private void close(String why) {
        if (closing) return;
        closing = true;
        handler.removeCallbacks(poll);
        if (why != null) {
            status.setText(why);
            Toast.makeText(this, why, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
