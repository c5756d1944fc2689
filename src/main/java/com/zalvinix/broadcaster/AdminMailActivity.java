/*
 * The admin-mail screen polls the server every few seconds while visible, shows the message thread
 * as chat bubbles and lets the user reply once the super-admin has written. A main-thread Handler
 * drives the poll, and a single background executor runs each network call through Api. Results
 * come back to the UI thread through ui(), which drops them once the activity is finishing or
 * destroyed. The poll loop starts in onStart and stops in onStop, and the executor is shut down in
 * onDestroy. A signature of message ids and read flags lets show() skip rebuilding the list when
 * nothing changed.
 */
package com.zalvinix.broadcaster;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin-mail inbox: messages exchanged with the super-admin. It polls the
 * server while it is on screen.
 */
public class AdminMailActivity extends AppCompatActivity {

    /**
     * Preferences file read for the server host and session, and written with the cached unread
     * and total mail counts.
     */
    private static final String PREFS = "vstream";
    /**
     * Delay between polls, in milliseconds (4 seconds).
     */
    private static final long POLL_MS = 4000;

    private SharedPreferences prefs;
    private TextView statusView, errorView;
    private ScrollView scroll;
    private LinearLayout list;
    private View replyRow;
    private EditText input;
    private Button sendBtn;

    // Signature of the rendered thread — lets a poll that changed nothing skip
    // the redraw.
    private String signature = "";

    /**
     * Blocks a second send while one is in flight; it is read and written only on the UI thread.
     */
    private boolean sending = false;
    /**
     * Formats message times as day, short month and 24-hour time; it is used only from bubble() on
     * the UI thread.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault());
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs the requests in order, so the mark-read post always follows its own
     * inbox get and sends do not overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the main looper: fetch() only hands the request to the executor, then the runnable
     * schedules itself again after POLL_MS.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            fetch();
            handler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_mail);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        statusView = findViewById(R.id.amStatus);
        errorView = findViewById(R.id.amError);
        scroll = findViewById(R.id.amScroll);
        list = findViewById(R.id.amList);
        replyRow = findViewById(R.id.amReplyRow);
        input = findViewById(R.id.amInput);
        sendBtn = findViewById(R.id.amSend);
        findViewById(R.id.amBack).setOnClickListener(v -> finish());
        sendBtn.setOnClickListener(v -> send());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A null signature never equals a built one, even the empty string of an empty thread, so
        // the first poll after returning always redraws.
        signature = null;
        // Post rather than call directly, so the first fetch runs at once and later ones follow
        // every POLL_MS.
        handler.post(poll);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the poll loop while hidden; a request already running still finishes, and its
        // result is applied if the activity is still alive.
        handler.removeCallbacks(poll);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts any queued or running request; callbacks that still arrive are dropped by the
        // guard in ui().
        executor.shutdownNow();
    }

    /**
     * Converts dp to whole pixels, e.g. 10 dp at density 2.0 gives 20 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void ui(Runnable r) {
        runOnUiThread(() -> {
            // Background results can arrive after the screen is closing; touching views then is
            // skipped.
            if (isFinishing() || isDestroyed()) return;
            r.run();
        });
    }

    private void fetch() {
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        // Without a host or session no request is made, and the prompt is set directly because
        // polls run on the main thread.
        if (host.isEmpty() || !Account.signedIn(prefs)) {
            statusView.setText("Sign in to see messages from the super-admin");
            return;
        }
        executor.execute(() -> {
            Api.Result r = Api.get(host, "/api/chat/adminmail", session);
            // Opening the inbox is reading it: mark unread messages as read.
            if (r.code == 200 && r.json().optInt("unread", 0) > 0) {
                // The response to this post is ignored; the list shown is the one fetched before
                // marking, so the read flags change on the next poll and that changes the
                // signature.
                Api.post(host, "/api/chat/adminmail/read", "", session);
            }
            // A 401 drops the stored session, so later polls stop at the sign-in branch above.
            if (r.code == 401) Account.clear(prefs);
            ui(() -> show(r));
        });
    }

    private void show(Api.Result r) {
        if (r.code != 200) {
            // Code 0 means Api could not complete the request at all; other failures show the
            // server's error text or the status code.
            statusView.setText(r.code == 0 ? "Cannot reach the server" : r.error());
            return;
        }
        JSONArray arr = r.json().optJSONArray("messages");
        int n = arr == null ? 0 : arr.length();
        // Overwrite the cached counts with what the inbox shows.
        prefs.edit().putInt("adminMailUnread", 0).putInt("adminMailTotal", n).apply();
        statusView.setText(n == 0 ? "No messages from the super-admin." : "");

        // The reply row is shown only when the thread holds a message from the admin.
        boolean hasAdminMessage = false;
        // Signature is id, then r or u for read state, then a comma, e.g. message 7 read and 8
        // unread give "7r,8u,".
        StringBuilder sig = new StringBuilder();
        for (int i = 0; i < n; i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null) continue;
            sig.append(m.optLong("id")).append(m.optBoolean("read") ? 'r' : 'u').append(',');
            hasAdminMessage |= m.optBoolean("fromAdmin");
        }
        // Visibility is set before the signature check so it stays right even when the redraw is
        // skipped.
        replyRow.setVisibility(hasAdminMessage ? View.VISIBLE : View.GONE);

        if (sig.toString().equals(signature)) return;
        signature = sig.toString();
        list.removeAllViews();
        for (int i = 0; i < n; i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m != null) list.addView(bubble(m));
        }
        // Posted so the scroll runs after the new bubbles have been laid out; scrolling at once
        // would stop short of the newest message.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private View bubble(JSONObject m) {
        boolean fromAdmin = m.optBoolean("fromAdmin");
        // Limits the message text to 80% of the screen width.
        int maxW = (int) (getResources().getDisplayMetrics().widthPixels * 0.80f);
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(fromAdmin ? 0xFFFFF3E0 : 0xFFDCF8C6);
        b.setBackground(bg);
        if (fromAdmin) {
            TextView who = new TextView(this);
            who.setText("Super-admin");
            who.setTextSize(14);
            who.setTextColor(0xFFE65100);
            who.setTypeface(who.getTypeface(), Typeface.BOLD);
            b.addView(who);
        }
        TextView body = new TextView(this);
        body.setText(m.optString("text"));
        body.setTextSize(16);
        body.setTextColor(0xFF212121);
        body.setMaxWidth(maxW);
        b.addView(body);
        TextView time = new TextView(this);
        // The time field is taken as epoch milliseconds; a missing field gives 0.
        time.setText(clock.format(new Date(m.optLong("time"))));
        time.setTextSize(12);
        time.setTextColor(0xFF757575);
        time.setGravity(Gravity.END);
        b.addView(time, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Admin bubbles sit at the start edge, the user's own at the end edge.
        lp.gravity = fromAdmin ? Gravity.START : Gravity.END;
        lp.setMargins(dp(8), dp(3), dp(8), dp(3));
        b.setLayoutParams(lp);
        return b;
    }

    private void send() {
        String text = input.getText().toString().trim();
        // Empty or whitespace-only text is never sent, and a press during a send is ignored.
        if (text.isEmpty() || sending) return;
        sending = true;
        sendBtn.setEnabled(false);
        errorView.setText("");
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        executor.execute(() -> {
            Api.Result r = Api.post(host, "/api/chat/adminmail/send", Api.form("text", text), session);
            ui(() -> {
                sending = false;
                sendBtn.setEnabled(true);
                if (r.code == 200) {
                    input.setText("");
                    // Refetches at once so the sent message appears without waiting for the next
                    // poll; the poll schedule itself is not changed.
                    fetch();
                } else {
                    errorView.setText(r.code == 0 ? "Cannot reach the server" : r.error());
                }
            });
        });
    }
}
