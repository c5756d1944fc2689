/*
 * Shows another user's profile, their wall and a friend toggle, plus an overflow menu for calls,
 * private chat and blocking, in views built in code. onStart calls load, which reads the profile
 * and the caller's block list on a single background executor. The UI step then either shows an
 * error in the status line or hands both results to render. render fills the content area and
 * stores the name and block flags that showMenu reads later. Friend and block changes post to the
 * server on the same executor and call load again, so the screen and the menu reflect the new
 * state.
 */
package com.zalvinix.broadcaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only view of other people's profiles.
 */
public class PersonProfileActivity extends AppCompatActivity {
    /**
     * Intent extra holding the username to show; onCreate finishes the activity at once when it is
     * missing or empty.
     */
    static final String EXTRA_USER = "user";

    private SharedPreferences prefs;
    private TextView status;
    private LinearLayout content;
    private String user;
    /**
     * Empty until render has shown someone else's profile; showMenu does nothing while it is
     * empty.
     */
    private String menuName = "";
    private boolean menuCanBlock = false;
    private boolean menuBlocked = false;

    private TextView menuBtn;
    /**
     * One worker thread, so the profile load and any block or friend post run one at a time in the
     * order they were queued; onDestroy interrupts it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("vstream", MODE_PRIVATE);
        user = getIntent().getStringExtra(EXTRA_USER);
        // Finishing before any views are built keeps status and content null, which is why onStart
        // checks user again before loading.
        if (user == null || user.isEmpty()) { finish(); return; }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(8), dp(4), dp(16), dp(4));
        TextView back = ProfileUi.text(this, "‹", 30, true);
        back.setPadding(dp(10), 0, dp(14), dp(4));
        back.setOnClickListener(v -> finish());
        head.addView(back);
        TextView title = ProfileUi.text(this, "Profile", 20, true);
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        menuBtn = ProfileUi.text(this, "⋮", 24, true);
        menuBtn.setGravity(Gravity.CENTER);
        menuBtn.setContentDescription("More: call, video, chat, block");
        // Hidden until render knows the profile is not the caller's own.
        menuBtn.setVisibility(View.GONE);
        menuBtn.setOnClickListener(this::showMenu);
        head.addView(menuBtn, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(head);

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), 0, dp(20), dp(24));
        status = ProfileUi.text(this, "Loading...", 14, false);
        col.addView(status);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        col.addView(content);
        scroll.addView(col);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override protected void onStart() {
        super.onStart();
        // Runs on every return to the screen, not just the first, so changes made elsewhere (a
        // chat, a call) show up when the user comes back.
        if (user != null) load();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }

    private int dp(int v) { return ProfileUi.dp(this, v); }

    private void ui(Runnable r) {
        // Results arrive after a network round trip; dropping them once the activity is finishing
        // or destroyed keeps them away from views that are going away.
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) r.run(); });
    }

    /** Two reads: the profile and (separately) whether we are able to block. */
    private void load() {
        // Without a session there is no network call at all, and only the message is shown.
        if (!Account.signedIn(prefs)) { status.setVisibility(View.VISIBLE); status.setText("Sign in to see people's profiles."); return; }
        String host = prefs.getString("host", "");
        String token = prefs.getString("session", "");
        executor.execute(() -> {
            // The username goes through Api.form for encoding, and substring(2) drops its first
            // two characters so only the encoded value goes into the query string.
            Api.Result r = Api.get(host, "/api/profiles/view?u=" + Api.form("x", user).substring(2), token);
            // Also fetch our block list so the menu can offer the right option.
            Api.Result bl = Api.get(host, "/api/wall/blocked", token);
            JSONArray blocked = null;
            if (bl.code == 200) blocked = bl.json().optJSONArray("blocked");
            boolean canBlock = false;
            boolean isBlocked = false;
            // The match ignores case: with a blocked list of ["Alice"] and user "alice", isBlocked
            // becomes true and the menu offers Unblock.
            for (int i = 0; blocked != null && i < blocked.length(); i++) {
                if (blocked.optString(i).equalsIgnoreCase(user)) {
                    isBlocked = true;
                }
            }
            // Blocking is offered only when the block list itself returned 200, whatever the
            // profile request returned.
            if (bl.code == 200) canBlock = true;   // the block list is readable, so offer blocking
            final boolean blockedNow = isBlocked;
            final boolean canBlockNow = canBlock;
            // A 401 clears the stored account; the error text from r.error() is still shown below.
            if (r.code == 401) Account.clear(prefs);
            ui(() -> {
                if (r.code != 200) {
                    status.setVisibility(View.VISIBLE);
                    // Code 0 is treated as no connection; any other failure shows the server's
                    // error text.
                    status.setText(r.code == 0 ? "Cannot reach the server" : r.error());
                    return;
                }
                status.setVisibility(android.view.View.GONE);
                render(r.json(), canBlockNow, blockedNow);
            });
        });
    }

    private void render(JSONObject o, boolean canBlock, boolean blocked) {
        String host = prefs.getString("host", "");
        // Clearing first lets a reload after a friend or block change replace the card instead of
        // stacking a second copy.
        content.removeAllViews();
        content.addView(ProfileUi.card(this, host, o));
        String u = o.optString("username");
        // The server's "me" flag marks the caller's own profile, which gets neither the friend
        // button nor the menu.
        if (!o.optBoolean("me")) {
            // Stash what the overflow menu needs.
            menuName = u;
            menuCanBlock = canBlock;
            menuBlocked = blocked;
            menuBtn.setVisibility(View.VISIBLE);
            boolean friend = o.optBoolean("isFriend");
            Button b = new Button(this);
            b.setText(friend ? "Remove from friends" : "Add friend");
            // The button asks for the opposite of the friend state at render time, and the reload
            // after a success redraws it with the new label.
            b.setOnClickListener(v -> setFriend(u, !friend));
            content.addView(b);
        } else {
            menuBtn.setVisibility(View.GONE);
        }
        ProfileUi.friends(this, host, content, o);

        TextView legend = ProfileUi.text(this, "Wall", 18, true);
        legend.setPadding(0, dp(16), 0, dp(4));
        content.addView(legend);
        LinearLayout wallList = new LinearLayout(this);
        wallList.setOrientation(LinearLayout.VERTICAL);
        content.addView(wallList);
        // The wall is loaded for the username the server returned, not the one passed in the
        // intent.
        WallUi.loadWall(this, prefs, u, wallList, 0);
    }

    /** The call / video-call / private-chat / block options, from the overflow menu. Call options
     *  are only added when the call service is enabled. */
    private void showMenu(View anchor) {
        final String u = menuName;
        if (u.isEmpty()) return;
        PopupMenu pm = new PopupMenu(this, anchor);
        // Item ids 1 to 4 are what the switch below dispatches on; voice and video are added only
        // when CallStarter reports calls enabled.
        if (CallStarter.enabled(prefs)) {
            pm.getMenu().add(Menu.NONE, 1, 0, "\uD83D\uDCDE  Voice call");
            pm.getMenu().add(Menu.NONE, 2, 1, "\uD83C\uDFA5  Video call");
        }
        pm.getMenu().add(Menu.NONE, 3, 2, "\uD83D\uDCAC  Private chat");
        // Uses the flags stored by the last render, so the label is Block or Unblock to match the
        // block list read at that time.
        if (menuCanBlock) {
            pm.getMenu().add(Menu.NONE, 4, 3, menuBlocked ? "Unblock" : "Block");
        }
        pm.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    CallStarter.callPerson(this, prefs, u, false, null);
                    return true;
                case 2:
                    CallStarter.callPerson(this, prefs, u, true, null);
                    return true;
                case 3:
                    PersonActions.privateChat(this, prefs, u);
                    return true;
                case 4:
                    // Unblocking happens at once; blocking first asks for confirmation in a
                    // dialog.
                    if (menuBlocked) {
                        setBlocked(u, false);
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Block " + u + "?")
                                .setMessage("They will not be able to call you or comment on your posts. "
                                        + "They are not told.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Block", (d, w) -> setBlocked(u, true))
                                .show();
                    }
                    return true;
                default:
                    return true;
            }
        });
        pm.show();
    }

    /** /api/wall/block and /api/wall/unblock. */
    private void setBlocked(final String u, final boolean block) {
        String host = prefs.getString("host", "");
        String token = prefs.getString("session", "");
        executor.execute(() -> {
            Api.Result r = Api.post(host,
                    block ? "/api/wall/block" : "/api/wall/unblock",
                    Api.form("u", u), token);
            ui(() -> {
                if (r.code == 200) {
                    Toast.makeText(this, u + (block ? " is blocked" : " is unblocked"),
                            Toast.LENGTH_SHORT).show();
                    // Reloading reruns both reads, so menuBlocked and the menu label follow the
                    // new state.
                    load();
                } else {
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(),
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void setFriend(final String u, final boolean add) {
        String host = prefs.getString("host", "");
        String token = prefs.getString("session", "");
        executor.execute(() -> {
            Api.Result r = Api.post(host, add ? "/api/profiles/friends/add"
                    : "/api/profiles/friends/remove", Api.form("u", u), token);
            ui(() -> {
                if (r.code == 200) {
                    Toast.makeText(this, u + (add ? " added to your friends" : " removed from your friends"),
                            Toast.LENGTH_SHORT).show();
                    // Reload redraws the friend button with the opposite label.
                    load();
                } else {
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(),
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
