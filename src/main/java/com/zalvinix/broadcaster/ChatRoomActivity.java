/*
 * Opens one chat room from its intent extras, shows it in a ChatPanel, and adds a ⋮ header button
 * whose menu depends on whether the room is a one-to-one DM or a group. onCreate reads room, title
 * and owner, works out the DM peer from the title, binds the panel and starts loadDetails.
 * loadDetails asks the server, on a single background thread, whether the peer is blocked or, for
 * a group, who owns it, and writes the answers into peerBlocked, privateGroup and owner on the UI
 * thread. showMenu reads those fields each time it opens, so its items change once the replies
 * arrive. Menu actions post to the server on the same executor and report back with a toast.
 */
package com.zalvinix.broadcaster;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** A single conversation: gets a room id and a title, and shows them in a chat panel. */
public class ChatRoomActivity extends AppCompatActivity {
    /**
     * Intent extra keys, also used to launch GroupInfoActivity and to read the edited title from
     * its result.
     */
    static final String EXTRA_ROOM = "room";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_OWNER = "owner";

    /**
     * room is required and onCreate finishes without it; owner becomes "" when the extra is
     * missing; title may stay null.
     */
    private String room, title, owner;
    private ChatPanel panel;
    private TextView titleView;
    private android.content.SharedPreferences prefs;
    /**
     * Becomes true only after the group members request returns 200, and only then can a non-owner
     * see "Exit group".
     */
    private boolean privateGroup = false;
    /** When this is a one-to-one DM, the other user's name; null for groups. */
    private String peer = null;
    /**
     * Written only on the UI thread, by loadDetails and after a successful setBlocked; it picks
     * the Block or Unblock label and whether to confirm.
     */
    private boolean peerBlocked = false;
    /**
     * One thread, so the blocked check, the members fetch and the menu actions run one at a time
     * in the order they are submitted; onDestroy shuts it down.
     */
    private final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    // Group info edits the title; the new title has to reach the header.
    private final androidx.activity.result.ActivityResultLauncher<android.content.Intent> infoLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), r -> {
                // The header is only updated when the returned intent carries a title, so closing
                // group info without a change keeps the current one.
                android.content.Intent d = r.getData();
                if (d != null && d.hasExtra(EXTRA_TITLE) && titleView != null) {
                    title = d.getStringExtra(EXTRA_TITLE);
                    titleView.setText(title);
                }
            });

    /**
     * Converts dp to pixels, e.g. 44 dp at density 2.75 gives Math.round(121.0) = 121 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_chat_room);
        // Holds username, host and session, which peerOf, loadDetails and the menu actions all
        // read.
        prefs = getSharedPreferences("vstream", MODE_PRIVATE);

        room = getIntent().getStringExtra(EXTRA_ROOM);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        owner = getIntent().getStringExtra(EXTRA_OWNER);
        if (owner == null) owner = "";
        // Nothing can be bound without a room id, so the activity closes before any view is set
        // up; onStart, onStop and onDestroy check panel for null for this reason.
        if (room == null) { finish(); return; }
        // A one-to-one DM is titled "a & b", so the other person's name
        // has to be worked out from it.
        peer = peerOf(title);

        titleView = findViewById(R.id.roomTitle);
        // A DM shows only the other person's name; otherwise the title, or the raw room id when
        // there is no title.
        titleView.setText(peer != null ? peer : (title != null ? title : room));
        panel = findViewById(R.id.chatPanel);
        // Must run before onStart, which calls panel.start().
        panel.bind(room, owner);

        View back = findViewById(R.id.roomBack);
        back.setOnClickListener(v -> finish());
        // In a DM only the home button is left in the header.
        if (peer != null) back.setVisibility(View.GONE);
        findViewById(R.id.roomHome).setOnClickListener(v -> {
            android.content.Intent h = new android.content.Intent(this, HomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity and finishes the
            // activities above it, rather than stacking a new copy.
            h.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(h);
            finish();
        });
        // The info button stays hidden; group info is in the ⋮ menu.
        findViewById(R.id.roomInfo).setVisibility(View.GONE);
        // Runs after peerOf, because the button's content description depends on peer.
        addMenuButton();
        loadDetails();
    }

    /** Who the other person is, when this is a one-to-one message. */
    private String peerOf(String t) {
        // Only rooms with the "g-" prefix are checked, so DMs and groups share this prefix and the
        // title decides which one it is.
        if (t == null || room == null || !room.startsWith("g-")) return null;
        String me = prefs.getString("username", "");
        String[] parts = t.split(" & ");
        // Example: title "ana & Bo" and username "bo" split into ["ana", "Bo"]; parts[1] matches
        // case-insensitively, so "ana" is returned. A title with no " & ", with three names, or an
        // empty username gives null, and the room is treated as a group.
        if (parts.length == 2 && !me.isEmpty()) {
            if (parts[0].equalsIgnoreCase(me)) return parts[1];
            if (parts[1].equalsIgnoreCase(me)) return parts[0];
        }
        return null;
    }

    /** Block and other per-chat actions live behind a ⋮ button in the header. */
    private void addMenuButton() {
        // The button goes into the title's parent, so if that is not a ViewGroup there is no menu
        // at all.
        if (!(titleView.getParent() instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup bar = (android.view.ViewGroup) titleView.getParent();
        TextView btn = new TextView(this);
        btn.setText("⋮");
        btn.setTextSize(24);
        btn.setTypeface(btn.getTypeface(), android.graphics.Typeface.BOLD);
        // Copies the title's colour so the button matches the header theme.
        btn.setTextColor(titleView.getCurrentTextColor());
        btn.setGravity(android.view.Gravity.CENTER);
        btn.setContentDescription(peer != null ? "More: block"
                : "More: group info, clear chat, exit or delete");
        btn.setOnClickListener(this::showMenu);
        if (bar instanceof android.widget.LinearLayout) {
            android.view.ViewGroup.LayoutParams tl = titleView.getLayoutParams();
            // When the title takes no spare width, a gap pushes the button
            // to the right end.
            if (tl instanceof android.widget.LinearLayout.LayoutParams
                    && ((android.widget.LinearLayout.LayoutParams) tl).weight == 0
                    && tl.width != android.view.ViewGroup.LayoutParams.MATCH_PARENT) {
                // A zero-width view with weight 1 takes all the spare width in the row.
                android.view.View gap = new android.view.View(this);
                bar.addView(gap, new android.widget.LinearLayout.LayoutParams(0, 1, 1));
            }
            // 44 dp square, so the single glyph gets a finger-sized touch area.
            bar.addView(btn, new android.widget.LinearLayout.LayoutParams(dp(44), dp(44)));
        } else bar.addView(btn, new android.view.ViewGroup.LayoutParams(dp(44), dp(44)));
    }

    private void loadDetails() {
        String host = prefs.getString("host", "");
        String tok = prefs.getString("session", "");
        // With no host or no sign-in nothing is fetched, and peerBlocked and privateGroup keep
        // their false defaults.
        if (host.isEmpty() || !Account.signedIn(prefs)) return;
        executor.execute(() -> {
            if (peer != null) {
                // DM: is this person blocked?
                org.json.JSONArray blocked = null;
                Api.Result b = Api.get(host, "/api/wall/blocked", tok);
                // Any non-200 reply leaves blocked null, so the loop is skipped and the peer
                // counts as not blocked.
                if (b.code == 200) blocked = b.json().optJSONArray("blocked");
                boolean isBlocked = false;
                for (int i = 0; blocked != null && i < blocked.length(); i++)
                    if (blocked.optString(i).equalsIgnoreCase(peer)) { isBlocked = true; break; }
                final boolean blockedNow = isBlocked;
                // The result is handed to the UI thread so that showMenu, which runs there, reads
                // it.
                runOnUiThread(() -> peerBlocked = blockedNow);
                return;
            }
            if (!room.startsWith("g-")) return;
            Api.Result r = Api.get(host, "/api/chat/groups/members?room=" + room, tok);
            // On failure privateGroup stays false, so a non-owner gets no Exit item.
            if (r.code != 200) return;
            org.json.JSONObject o = r.json();
            // The server's owner replaces the one from the intent; when the reply has none, the
            // current owner is kept, and an empty value is never applied.
            String real = o.optString("owner", owner);
            runOnUiThread(() -> {
                privateGroup = true;
                if (!real.isEmpty()) owner = real;
            });
        });
    }

    private boolean mine() {
        String me = prefs.getString("username", "");
        // An empty username never matches, so an unknown user is never treated as the owner.
        return !me.isEmpty() && me.equalsIgnoreCase(owner);
    }

    private void showMenu(View anchor) {
        // The item ids 1 to 5 are what the switch below dispatches on; the order argument sets the
        // display order.
        android.widget.PopupMenu pm = new android.widget.PopupMenu(this, anchor);
        if (peer != null) {
            // A DM gets this single item, and its label follows the last known block state.
            pm.getMenu().add(android.view.Menu.NONE, 5, 0, (peerBlocked ? "Unblock " : "Block ") + peer);
        } else {
            if (room.startsWith("g-"))
                pm.getMenu().add(android.view.Menu.NONE, 1, 0, "Group info");
            pm.getMenu().add(android.view.Menu.NONE, 2, 1, "Clear chat");
            // The owner can delete the group; other members of a private group can exit it.
            if (room.startsWith("g-")) {
                // The owner sees Delete but never Exit; a non-owner sees Exit only once the
                // members fetch has succeeded; otherwise neither is shown.
                if (mine())
                    pm.getMenu().add(android.view.Menu.NONE, 4, 3, "Delete group");
                else if (privateGroup)
                    pm.getMenu().add(android.view.Menu.NONE, 3, 2, "Exit group");
            }
        }
        pm.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    android.content.Intent gi = new android.content.Intent(this, GroupInfoActivity.class);
                    gi.putExtra(EXTRA_ROOM, room);
                    gi.putExtra(EXTRA_TITLE, title != null ? title : room);
                    gi.putExtra(EXTRA_OWNER, owner);
                    // Started through infoLauncher so that a title changed there comes back to the
                    // header.
                    infoLauncher.launch(gi);
                    return true;
                case 2:
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle("Clear this chat?")
                            .setMessage("The messages so far disappear from this phone. Other people still see them.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Clear", (d, w) -> panel.clearHistory()).show();
                    return true;
                case 3:
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle("Exit " + (title != null ? title : room) + "?")
                            .setMessage("You will no longer see this group. You can only come back if you are invited again.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Exit", (d, w) -> leaveOrDelete("/api/chat/groups/leave", "You left the group")).show();
                    return true;
                case 4:
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle("Delete " + (title != null ? title : room) + "?")
                            .setMessage("The group and all its messages will be deleted for everyone. This cannot be undone.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Delete", (d, w) -> leaveOrDelete("/api/chat/groups/delete", "Group deleted")).show();
                    return true;
                case 5:
                    // Unblocking happens at once, and only blocking asks for confirmation first.
                    if (peerBlocked) { setBlocked(false); return true; }
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle("Block " + peer + "?")
                            .setMessage("They will not be able to call you or comment on your posts. They are not told.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Block", (d, w) -> setBlocked(true)).show();
                    return true;
                default: return true;
            }
        });
        pm.show();
    }

    private void leaveOrDelete(String path, String done) {
        // Host and session are read here on the UI thread and captured by the background task.
        String host = prefs.getString("host", "");
        String tok = prefs.getString("session", "");
        executor.execute(() -> {
            Api.Result r = Api.post(host, path, Api.form("room", room), tok);
            runOnUiThread(() -> {
                // The activity may have closed while the request ran, so no toast or navigation is
                // attempted then.
                if (isFinishing() || isDestroyed()) return;
                if (r.code == 200) {
                    Toast.makeText(this, done, Toast.LENGTH_SHORT).show();
                    // Go all the way back to the list.
                    android.content.Intent i = new android.content.Intent(this, ChatListActivity.class);
                    i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The room no longer applies, so this returns to an existing chat list and
                    // clears what is above it.
                    startActivity(i);
                    finish();
                } else {
                    // A code of 0 is reported as no connection; any other failure shows the
                    // server's error text.
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void setBlocked(boolean block) {
        String host = prefs.getString("host", "");
        String tok = prefs.getString("session", "");
        // The peer name is captured so the request and the toast name the same user.
        String who = peer;
        executor.execute(() -> {
            Api.Result r = Api.post(host, block ? "/api/wall/block" : "/api/wall/unblock",
                    Api.form("u", who), tok);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (r.code == 200) {
                    // The state only changes after the server accepts, so a failed call leaves the
                    // menu label as it was.
                    peerBlocked = block;
                    Toast.makeText(this, who + (block ? " is blocked" : " is unblocked"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    @Override protected void onStart() { super.onStart(); if (panel != null) panel.start(); }
    @Override protected void onStop() { super.onStop(); if (panel != null) panel.stop(); }
    /**
     * shutdownNow drops queued requests and interrupts a running one after the panel is released.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (panel != null) panel.release(); executor.shutdownNow(); }
}
