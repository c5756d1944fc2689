/*
 * Opens one wall post full screen, by the id passed in the intent, and expands its comments at
 * once. onCreate builds a header, a status line and an empty content area, then starts a single
 * load. load fetches the post on a plain background thread and, back on the UI thread, either
 * shows an error message or adds the card built by WallUi.card. The post is loaded once only; it
 * is not refreshed when the screen is shown again.
 */
package com.zalvinix.broadcaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** One wall post (and its comments) shown full screen. */
public class PostActivity extends AppCompatActivity {
    /** The id of the post to open. */
    static final String EXTRA_ID = "post";

    private SharedPreferences prefs;
    private TextView status;
    private LinearLayout content;
    /**
     * Read from the intent in onCreate; a missing extra gives 0, which is rejected.
     */
    private long postId;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("vstream", MODE_PRIVATE);
        postId = getIntent().getLongExtra(EXTRA_ID, 0);
        // Ids of 0 or below close the screen before any view or request is made.
        if (postId <= 0) { finish(); return; }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(ProfileUi.dp(this, 8), ProfileUi.dp(this, 4), ProfileUi.dp(this, 16), ProfileUi.dp(this, 4));
        TextView back = ProfileUi.text(this, "‹", 30, true);
        back.setPadding(ProfileUi.dp(this, 10), 0, ProfileUi.dp(this, 14), ProfileUi.dp(this, 4));
        back.setOnClickListener(v -> finish());
        head.addView(back);
        head.addView(ProfileUi.text(this, "Post", 20, true));
        root.addView(head);

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(ProfileUi.dp(this, 12), 0, ProfileUi.dp(this, 12), ProfileUi.dp(this, 24));
        status = ProfileUi.text(this, "Loading...", 14, false);
        col.addView(status);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        col.addView(content);
        scroll.addView(col);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // Unlike the profile screen, the fetch starts here in onCreate, so returning to the screen
        // does not reload the post.
        load();
    }

    private void load() {
        String host = prefs.getString("host", "");
        String token = prefs.getString("session", "");
        // The thread is not tied to the activity's lifetime, so the UI step checks whether the
        // activity is finishing or destroyed before touching views.
        new Thread(() -> {
            Api.Result r = Api.get(host, "/api/wall/one?id=" + postId, token);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // A post counts as missing both when the request fails and when a 200 reply has no
                // "post" object.
                JSONObject post = r.code == 200 ? r.json().optJSONObject("post") : null;
                if (post == null) {
                    // Code 0 means the server could not be reached; every other failure gets the
                    // same deleted-or-hidden message.
                    status.setText(r.code == 0 ? "Cannot reach the server"
                            : "This post was deleted or is not visible to you.");
                    return;
                }
                status.setVisibility(View.GONE);
                View card = WallUi.card(this, prefs, post, false);
                content.addView(card);
                // Open the comments at once.
                View commentsToggle = card.findViewWithTag("comments-toggle");
                if (commentsToggle != null) commentsToggle.performClick();
            });
        }).start();
    }
}
