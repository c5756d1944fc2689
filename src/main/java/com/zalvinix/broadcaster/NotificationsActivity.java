/*
 * Shows the signed-in user's notifications as a scrolling list under a back bar. onCreate builds
 * the fixed layout once, and onStart calls load every time the screen comes to the front, so the
 * list is refreshed on return. load fetches up to 100 items on a background thread, marks
 * everything read on the server when the fetch succeeds, then rebuilds the list on the UI thread.
 * row turns each item into a tappable line that opens the related post or the actor's profile.
 */
package com.zalvinix.broadcaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    /**
     * Shows the loading text, an error, or the empty message, and is hidden while items are
     * listed.
     */
    private TextView status;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "vstream" preferences supply the host and session read by load.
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
        bar.addView(ProfileUi.text(this, "Notifications", 20, true));
        root.addView(bar);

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
        // Zero height with weight 1 makes the scroll area fill the space under the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading here rather than in onCreate reloads the list each time the user comes back to
        // this screen.
        load();
    }

    private int dp(int v) {
        return ProfileUi.dp(this, v);
    }

    private void load() {
        final String host = prefs.getString("host", "");
        final String session = prefs.getString("session", "");
        new Thread(() -> {
            Api.Result r = Api.get(host, "/api/notify/list?limit=100", session);
            // The read call comes after the list is fetched, so the fetched items still carry
            // their own read flags and unread rows stay highlighted; its result is ignored.
            if (r.code == 200) {
                // Viewing the screen counts as having read everything.
                Api.post(host, "/api/notify/read", "", session);
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Cleared first so a reload never duplicates rows; on an error the old rows are
                // cleared too.
                list.removeAllViews();
                if (r.code != 200) {
                    status.setVisibility(View.VISIBLE);
                    // Status 0 shows a connection message, 401 a sign-in prompt, and any other
                    // failure the result's own error text.
                    status.setText(r.code == 0 ? "Cannot reach the server"
                            : r.code == 401 ? "Sign in to see notifications." : r.error());
                    return;
                }
                JSONArray items = r.json().optJSONArray("items");
                int count = items == null ? 0 : items.length();
                // The empty message is always set but only visible when there are no items.
                status.setVisibility(count != 0 ? View.GONE : View.VISIBLE);
                status.setText("Nothing yet. When people comment on or like your posts, or add you as a friend, it shows here.");
                for (int i = 0; i < count; i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o != null) list.addView(row(o, host));
                }
            });
        }).start();
    }

    private View row(JSONObject o, String host) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(6), dp(10), dp(6), dp(10));
        // Unread notifications get a tinted background, darker in the dark theme.
        if (!o.optBoolean("read")) {
            row.setBackgroundColor(ProfileUi.dark(this) ? 0xFF1E2A38 : 0xFFE3F2FD);
        }

        String actor = o.optString("actor");
        ImageView av = ProfileUi.roundImage(this, 44, true);
        ImageLoader.load(av, host, actor, true);
        row.addView(av);

        String stage = o.optString("stageName");
        String who = stage.isEmpty() ? actor : stage;
        String what;
        // An unknown type gives no verb, so only the bold name is shown.
        switch (o.optString("type")) {
            case "comment": what = " commented on your post"; break;
            case "reply":   what = " replied to your comment"; break;
            case "like":    what = " liked your post"; break;
            case "friend":  what = " added you as a friend"; break;
            default:        what = ""; break;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(who);
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, who.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(what);
        String text = o.optString("text");
        // Friend notifications never quote text; for a comment with text "Nice" the line reads:
        // bob commented on your post: “Nice”.
        if (!text.isEmpty() && !"friend".equals(o.optString("type"))) {
            sb.append(": \u201c").append(text).append("\u201d");
        }

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        TextView main = ProfileUi.text(this, "", 14, false);
        main.setText(sb);
        main.setMaxLines(3);
        main.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(main);
        // A missing created time is passed as 0.
        TextView when = ProfileUi.text(this, WallUi.ago(o.optLong("created")), 12, false);
        when.setAlpha(0.6f);
        texts.addView(when);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        final long post = o.optLong("post");
        // A post id above 0 opens that post; a missing or zero id opens the actor's profile
        // instead.
        row.setOnClickListener(v -> {
            if (post > 0) {
                Intent i = new Intent(this, PostActivity.class);
                i.putExtra("post", post);
                startActivity(i);
            } else {
                ProfileUi.openProfile(this, actor);
            }
        });
        return row;
    }
}
