/*
 * Shows the user's chat rooms and pending invitations. It polls the server every few seconds and
 * rebuilds the rows only when the polled data changes. A main-thread Handler runs the refresh loop
 * between onStart and onStop. Every network call runs on one background executor and returns its
 * result through ui(), which drops the result once the activity is finishing. SharedPreferences
 * supplies the host, session, username and role, and also holds the per-room seen and
 * forced-unread marks kept through ChatClient. Groups are created from the header menu, and joined
 * by code or deep link in three steps: look up the code, confirm a preview, then post the join.
 */
package com.zalvinix.broadcaster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the chat rooms and pending invitations, with message search and
 * joining groups by invite code or link.
 */
public class ChatListActivity extends AppCompatActivity {

    /**
     * Name of the preferences file that holds the host, session, username and role read throughout
     * this activity.
     */
    private static final String PREFS = "vstream";
    /**
     * Delay in milliseconds from the end of one refresh call to the next run of the poll.
     */
    private static final long REFRESH_MS = 4000;
    /**
     * Prefix put before each invitation's title in its row.
     */
    private static final String LOCK = "\uD83D\uDD12 ";

    private SharedPreferences prefs;
    private TextView statusView, accountView;
    private Button joinBtn;
    private EditText searchField;
    private LinearLayout roomsView, invitesView;
    /**
     * Key of the room list last drawn. Setting it to empty forces the next showRooms to rebuild
     * every row even if the server data is unchanged.
     */
    private String signature = "";
    /**
     * Maps room id to owner name and is filled on every room poll. Search results read it to pass
     * an owner when opening a room; a room the poll never listed gives null.
     */
    private final Map<String, String> owners = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so network calls run one at a time in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Self-repeating poll: each run starts a refresh and re-posts itself after REFRESH_MS until
     * onStop removes it from the handler.
     */
    private final Runnable refresh = new Runnable() {
        public void run() { refreshRooms(); handler.postDelayed(this, REFRESH_MS); }
    };

    @Override
    protected void onCreate(Bundle b) {
        // Preferences must be loaded before handleDeepLink, which may start a join that reads the
        // account and host.
        super.onCreate(b);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        setContentView(buildScreen());
        // The launching intent may carry a join link; links that arrive later come through
        // onNewIntent.
        handleDeepLink(getIntent());
    }

    /** Builds the header and the scrolling list of invitations and rooms. */
    private View buildScreen() {
        // The night-mode setting is read once here, and the header colours are fixed for this
        // build of the screen.
        boolean dark = isDark();
        int ink = dark ? 0xFFE6EBF0 : 0xFF1B1F23;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(pageColor()); root.setFitsSystemWindows(true);

        // ----- header: Home + title + search + menu -----
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(dark ? 0xFF182029 : 0xFFFFFFFF);
        header.setPadding(dp(12), dp(6), dp(8), dp(10)); header.setElevation(dp(2));
        TextView home = text("\u2302  Home", 15, false, dark ? 0xFF9FB0C0 : 0xFF5F6E7D);
        home.setPadding(dp(4), dp(8), dp(12), dp(4));
        // CLEAR_TOP with SINGLE_TOP returns to an existing Home screen instead of stacking a new
        // one, and finish removes this list from the back stack.
        home.setOnClickListener(v -> { Intent i = new Intent(this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i); finish(); });
        LinearLayout homeRow = new LinearLayout(this); homeRow.addView(home); header.addView(homeRow);
        LinearLayout titleRow = new LinearLayout(this); titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("Chats", 24, true, ink);
        title.setPadding(dp(4), 0, dp(12), 0); titleRow.addView(title);
        searchField = new EditText(this); searchField.setHint("\uD83D\uDD0D  Search messages");
        searchField.setSingleLine(true); searchField.setTextSize(15);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH); searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setPadding(dp(14), dp(8), dp(14), dp(8));
        searchField.setTextColor(ink); searchField.setHintTextColor(dark ? 0xFF7D8B99 : 0xFF8A96A3);
        GradientDrawable searchBg = new GradientDrawable();
        searchBg.setColor(dark ? 0xFF223040 : 0xFFF0F2F5); searchBg.setCornerRadius(dp(20));
        searchField.setBackground(searchBg);
        // Only the keyboard's search action runs a search; returning false leaves any other editor
        // action to the default handling.
        searchField.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); return true; } return false; });
        // Zero width with weight 1 lets the search field take whatever width the title and the
        // menu button leave.
        titleRow.addView(searchField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView menu = text("\u22EE", 22, true, ink);
        menu.setGravity(Gravity.CENTER);
        menu.setContentDescription("More: new group");
        menu.setOnClickListener(this::showMainMenu);
        titleRow.addView(menu, new LinearLayout.LayoutParams(dp(44), dp(44)));
        header.addView(titleRow); root.addView(header);

        // Fill viewport stretches the body to the visible height when the list is short.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(8), dp(8), dp(8), dp(16));
        // Account line, with a sign-in button while nobody is signed in.
        accountView = text("", 13, false, dark ? 0xFF9FB0C0 : 0xFF5F6E7D);
        accountView.setPadding(dp(6), dp(2), dp(6), dp(4)); body.addView(accountView);
        joinBtn = new Button(this); joinBtn.setText("Sign in or join");
        joinBtn.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        body.addView(joinBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusView = text("", 13, false, dark ? 0xFF9FB0C0 : 0xFF5F6E7D);
        statusView.setPadding(dp(6), dp(2), dp(6), dp(2)); body.addView(statusView);
        invitesView = new LinearLayout(this); invitesView.setOrientation(LinearLayout.VERTICAL); body.addView(invitesView);
        roomsView = new LinearLayout(this); roomsView.setOrientation(LinearLayout.VERTICAL); body.addView(roomsView);
        // Zero height with weight 1 gives the scroll view all the height below the header.
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    // ---------- actions ----------

    private void showMainMenu(View anchor) {
        // The one entry uses item id 1, which the listener matches to open the new-group dialog.
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(Menu.NONE, 1, 0, "New group");
        popup.setOnMenuItemClickListener(item -> { if (item.getItemId() == 1) newGroup(); return true; });
        popup.show();
    }

    /** per-chat actions: mark as read / unread, and join a group */
    private void showRowMenu(View anchor, String id, long lastId, boolean isUnread) {
        // The first entry's label follows isUnread, which the row passes as true when the unread
        // count is above zero or the forced-unread flag is set.
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(Menu.NONE, 1, 0, isUnread ? "Mark as read" : "Mark as unread");
        popup.getMenu().add(Menu.NONE, 2, 1, "Join a group with a code");
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                // Marking read clears the manual flag and records lastId as seen for this room.
                // Marking unread only sets the flag and leaves the seen position as it was.
                if (isUnread) { ChatClient.setForcedUnread(prefs, id, false);
                    ChatClient.markSeen(prefs, id, lastId); }          // seen -> marked read
                else ChatClient.setForcedUnread(prefs, id, true);          // manually flagged unread
                // Clearing the signature makes the refresh redraw the row with its new badge
                // state, even though the server data has not changed.
                signature = ""; refreshRooms();
            } else if (item.getItemId() == 2) askForCode();
            return true;
        });
        popup.show();
    }

    /**
     * setIntent makes getIntent return the newest link, which is then handled the same way as at
     * creation.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleDeepLink(intent); }
    /**
     * The account may have changed in Settings, so its line is rendered again. The empty signature
     * forces a full redraw, and posting refresh starts the poll at once.
     */
    @Override protected void onStart() { super.onStart(); renderAccount(); signature = ""; handler.post(refresh); }
    /**
     * Stops polling while hidden. A refresh already queued on the executor still finishes, and
     * ui() applies its result only if the activity is not finishing or destroyed.
     */
    @Override protected void onStop() { super.onStop(); handler.removeCallbacks(refresh); }
    /**
     * shutdownNow drops queued tasks and interrupts the running one, so no new work starts after
     * destruction.
     */
    @Override protected void onDestroy() { super.onDestroy(); executor.shutdownNow(); }

    private boolean isDark() {
        return (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }
    private int pageColor() { return isDark() ? 0xFF0F1419 : 0xFFE6E9ED; }
    private int cardColor() { return isDark() ? 0xFF2A3442 : 0xFF4E5B6E; }
    /**
     * Converts dp to pixels with rounding; on a display density of 2.75, dp(16) gives 44 pixels.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Posts to the UI thread and skips the work once the activity is finishing or destroyed, so
     * late network results do not touch a closed screen.
     */
    private void ui(Runnable r) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) r.run(); }); }

    private void renderAccount() {
        // The role string is turned into a display label by ChatClient; a missing username or role
        // reads as empty.
        if (Account.signedIn(prefs)) {
            accountView.setText("Signed in as " + prefs.getString("username", "") + " ("
                    + ChatClient.roleLabel(prefs.getString("role", "")) + ")");
            joinBtn.setVisibility(View.GONE);
        } else {
            accountView.setText("You are viewing. To chat, create an account or join as a guest.");
            joinBtn.setVisibility(View.VISIBLE);
        }
    }

    // ---------- rooms ----------

    private void refreshRooms() {
        // An empty host ends this refresh before any network call. The poll keeps re-posting, so
        // the message stays until a host is set.
        String host = prefs.getString("host", ""), session = prefs.getString("session", "");
        if (host.isEmpty()) { statusView.setText("Set the server in Settings first"); return; }
        executor.execute(() -> {
            // Rooms, unread counts and invitations are fetched one after another on the worker
            // thread. A null room list skips the unread lookup and later shows the
            // unreachable-server message.
            JSONArray rooms = ChatClient.rooms(host, session);
            Map<String, Integer> unread = rooms == null ? null : ChatClient.unread(host, session, prefs, rooms);
            JSONArray inv = null;
            // Invitations are requested only when signed in, and a 401 clears the stored account.
            // Any other failure leaves inv null, so no invitation rows are drawn.
            if (Account.signedIn(prefs)) {
                Api.Result r = Api.get(host, "/api/chat/invitations", session);
                if (r.code == 200) inv = r.json().optJSONArray("invitations");
                else if (r.code == 401) Account.clear(prefs);
            }
            // Copied into a final variable so the UI lambda can capture it.
            final JSONArray invitations = inv;
            ui(() -> showRooms(rooms, unread, invitations));
        });
    }

    private void showRooms(JSONArray rooms, Map<String, Integer> unread, JSONArray invitations) {
        // A null room list leaves the current rows and signature untouched, so the last good list
        // stays visible under the error text.
        if (rooms == null) { statusView.setText("Cannot reach the server"); return; }
        statusView.setText(rooms.length() == 0 ? "No rooms yet" : "");
        // The signature packs every displayed room field plus the forced-unread flag, then a '|'
        // and each invitation's room and sender. For example, "r1:42:3:2:Team:5:false:false;|r9alice;".
        // The rows are rebuilt only when this string changes, so an unchanged poll leaves scroll
        // position and open menus alone.
        StringBuilder sig = new StringBuilder();
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject o = rooms.optJSONObject(i); if (o == null) continue;
            // Owners are recorded on every poll, even when the rows are not redrawn.
            String id = o.optString("id"); owners.put(id, o.optString("owner"));
            // A room with no entry in the unread map counts as zero.
            Integer count = unread.get(id);
            sig.append(id).append(':').append(o.optLong("lastId")).append(':')
               .append(count == null ? 0 : count).append(':').append(o.optInt("online"))
               .append(':').append(o.optString("title")).append(':').append(o.optInt("members"))
               .append(':').append(o.optBoolean("live"))
               .append(':').append(ChatClient.forcedUnread(prefs, id)).append(';');
        }
        sig.append('|');
        if (invitations != null) for (int i = 0; i < invitations.length(); i++) {
            JSONObject o = invitations.optJSONObject(i); if (o == null) continue;
            sig.append(o.optString("room")).append(o.optString("from")).append(';');
        }
        // An equal signature means nothing shown would change, so the existing rows are kept.
        if (sig.toString().equals(signature)) return;
        signature = sig.toString();
        // pending invitations float above the rest
        invitesView.removeAllViews();
        if (invitations != null) for (int i = 0; i < invitations.length(); i++) {
            JSONObject inv = invitations.optJSONObject(i); if (inv != null) invitesView.addView(invitationRow(inv));
        }
        roomsView.removeAllViews();
        // Null entries are skipped here just as in the signature loop, so the rows match what was
        // hashed into the signature.
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject o = rooms.optJSONObject(i); if (o == null) continue;
            Integer count = unread.get(o.optString("id"));
            roomsView.addView(row(o, count == null ? 0 : count));
        }
    }

    /**
     * A colour of 0 keeps the theme's default text colour, and bold keeps the current typeface
     * family.
     */
    private TextView text(String s, int size, boolean bold, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(size);
        if (color != 0) t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        return t;
    }

    /**
     * Both buttons send only the room id to the server. The title and sender are used afterwards
     * to open the room when an invitation is accepted.
     */
    private View invitationRow(JSONObject o) {
        String room = o.optString("room"), title = o.optString("title"), from = o.optString("from");
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(isDark() ? 0xFF1B3A5C : 0xFFE3F2FD); bg.setCornerRadius(dp(6));
        box.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8)); box.setLayoutParams(lp);
        box.addView(text("Invitation: " + LOCK + title, 17, true, 0));
        box.addView(text(from + " invited you to join this private group", 14, false, 0));
        LinearLayout buttons = new LinearLayout(this); buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button accept = new Button(this); accept.setText("Accept");
        accept.setOnClickListener(v -> answerInvitation(room, title, from, true));
        Button decline = new Button(this); decline.setText("Decline");
        decline.setOnClickListener(v -> answerInvitation(room, title, from, false));
        buttons.addView(accept); buttons.addView(decline); box.addView(buttons);
        return box;
    }

    /**
     * On success, accepting opens the room with the inviter passed as owner, and declining
     * refreshes the list. Any failure shows the server's error and refreshes, so the invitation
     * rows reflect the server's current state.
     */
    private void answerInvitation(String room, String title, String from, boolean accept) {
        String host = prefs.getString("host", ""), session = prefs.getString("session", "");
        executor.execute(() -> {
            Api.Result r = Api.post(host, accept ? "/api/chat/invitations/accept" : "/api/chat/invitations/decline",
                    Api.form("room", room), session);
            if (r.code == 401) Account.clear(prefs);
            ui(() -> {
                // Cleared so the next refresh redraws the list whatever the response was.
                signature = "";
                if (r.code == 200) { if (accept) openRoom(room, title, from); else refreshRooms(); }
                else { Toast.makeText(this, r.error(), Toast.LENGTH_LONG).show(); refreshRooms(); }
            });
        });
    }

    private View row(JSONObject o, int unread) {
        String id = o.optString("id"), title = o.optString("title");
        long lastId = o.optLong("lastId");
        // The forced flag is read from the preferences again, so the badge and menu use the same
        // value the signature recorded in this pass.
        boolean forced = ChatClient.forcedUnread(prefs, id);
        // Only rooms of type channel get the live marker and the channel glyph in the icon.
        boolean channel = "channel".equals(o.optString("type"));
        // A private chat shows the other person's name and avatar instead of the stored title.
        String peer = peerOf(o);
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(14), dp(4), dp(14));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(cardColor()); bg.setCornerRadius(dp(6));
        card.setBackground(bg);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        TextView name = text(peer != null ? peer : title, 18, true, 0xFFFFFFFF); name.setSingleLine(true); name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        if (channel && o.optBoolean("live")) name.setText(name.getText() + "   \u25CF LIVE");
        col.addView(name);
        LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(0, dp(4), 0, 0);
        long when = o.optLong("lastTime");
        // A zero or missing lastTime leaves out the time label.
        if (when > 0) {
            TextView time = text(timeLabel(when), 13, true, 0xFFB4C3D3);
            time.setPadding(0, 0, dp(8), 0); line.addView(time);
        }
        String last = o.optString("lastText"), who = o.optString("lastUser");
        // With peer bob, a last message from Bob shows just its text, one from carol shows "carol:
        // " before it, and an empty lastText shows the placeholder.
        TextView excerpt = text(last.isEmpty() ? "No messages yet"
                : ((!who.isEmpty() && !who.equalsIgnoreCase(peer == null ? "" : peer)) ? who + ": " : "") + last,
                14, false, 0xFFDCE3EA);
        excerpt.setSingleLine(true); excerpt.setEllipsize(android.text.TextUtils.TruncateAt.END);
        line.addView(excerpt); col.addView(line);
        card.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(icon(o, peer, title, channel, unread, forced));
        // chat actions: anchored three-dot menu plus long-press
        TextView dots = text("\u22EE", 22, true, 0xFFDCE3EA); dots.setGravity(Gravity.CENTER);
        dots.setContentDescription("More for " + title);
        // The menu offers mark-as-read when there are unread messages or the forced flag is set,
        // and mark-as-unread otherwise.
        dots.setOnClickListener(v -> showRowMenu(v, id, lastId, unread > 0 || forced));
        card.addView(dots, new LinearLayout.LayoutParams(dp(36), dp(44)));
        // The owner here comes from this row's JSON, not from the owners map.
        card.setOnClickListener(v -> openRoom(id, title, o.optString("owner")));
        // Long-press anchors the same menu on the dots view and returns true to consume the event,
        // so no click follows.
        card.setOnLongClickListener(v -> { showRowMenu(dots, id, lastId, unread > 0 || forced); return true; });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8)); card.setLayoutParams(lp);
        return card;
    }

    /** For a private chat, the other person's name; otherwise null. */
    private String peerOf(JSONObject o) {
        // The title is expected as two names joined by " & ". With username Bob, "alice & bob"
        // gives alice. Another number of parts, an empty username or no matching part gives null.
        if (!o.optBoolean("private")) return null;
        String me = prefs.getString("username", "");
        String[] parts = o.optString("title").split(" & ");
        if (parts.length != 2 || me.isEmpty()) return null;
        if (parts[0].equalsIgnoreCase(me)) return parts[1];
        if (parts[1].equalsIgnoreCase(me)) return parts[0];
        return null;
    }

    /** Message-list style timestamp: time today, weekday/date otherwise. */
    private static String timeLabel(long when) {
        // Today shows hours and minutes. Under six days (518,400,000 ms) shows the weekday
        // abbreviation, and anything older shows day and month. A time later than now that is not
        // today gives a negative difference and also takes the weekday branch.
        long now = System.currentTimeMillis();
        if (android.text.format.DateUtils.isToday(when))
            return android.text.format.DateFormat.format("HH:mm", new Date(when)).toString();
        if (now - when < 6 * 24 * 3600000L)
            return android.text.format.DateFormat.format("EEE", new Date(when)).toString();
        return android.text.format.DateFormat.format("d MMM", new Date(when)).toString();
    }

    private View icon(JSONObject o, String peer, String title, boolean channel, int unread, boolean forced) {
        // The content circle is 46dp inside a 54dp box, which leaves room in the top end corner
        // for the badge.
        FrameLayout box = new FrameLayout(this);
        int size = dp(46);
        if (peer != null) {
            ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(0xFF6B7A8C);
            img.setBackground(circle); img.setClipToOutline(true);
            // The avatar is requested by the peer's name from the configured host.
            ImageLoader.load(img, prefs.getString("host", ""), peer, true);
            box.addView(img, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        } else {
            TextView t = text(channel ? "\uD83D\uDCE1" : initials(title), 16, true, 0xFFFFFFFF);
            t.setGravity(Gravity.CENTER);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            // The colour comes from the title's hash, so a title keeps the same colour across
            // polls. For example, "a" hashes to 97, and 97 % 6 = 1 picks the second colour.
            int[] colors = {0xFF2F6FED, 0xFF7A5AF8, 0xFF0E9F6E, 0xFFD97706, 0xFFDB2777, 0xFF0891B2};
            circle.setColor(colors[Math.abs(title.hashCode()) % colors.length]);
            t.setBackground(circle);
            box.addView(t, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        }
        // A badge appears for unread messages or for a manual unread flag.
        if (unread > 0 || forced) {
            // 5 unread shows 5, and 99 or more shows 99+. A flag with no count shows an empty
            // badge 14dp tall instead of 20dp.
            TextView badge = text(unread > 0 ? (unread >= 99 ? "99+" : String.valueOf(unread)) : "", 11, true, 0xFFFFFFFF);
            badge.setGravity(Gravity.CENTER); badge.setMinWidth(dp(20)); badge.setPadding(dp(5), 0, dp(5), 0);
            GradientDrawable badgeBg = new GradientDrawable(); badgeBg.setColor(0xFFE5484D); badgeBg.setCornerRadius(dp(10));
            // The stroke uses the card colour, so the badge's outline matches the card behind it.
            badgeBg.setStroke(dp(2), cardColor());
            badge.setBackground(badgeBg);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    dp(unread <= 0 ? 14 : 20), Gravity.END | Gravity.TOP);
            box.addView(badge, lp);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(54), dp(54));
        lp.setMargins(dp(8), 0, 0, 0); box.setLayoutParams(lp);
        return box;
    }

    private static String initials(String title) {
        StringBuilder sb = new StringBuilder();
        // Takes the first character of up to two words when it is a letter or digit. "team alpha
        // beta" gives TA, "#general chat" gives C because '#' is skipped, and a title with no such
        // characters gives #.
        for (String w : title.trim().split("\\s+")) {
            if (!w.isEmpty() && Character.isLetterOrDigit(w.charAt(0))) sb.append(Character.toUpperCase(w.charAt(0)));
            if (sb.length() == 2) break;
        }
        return sb.length() == 0 ? "#" : sb.toString();
    }

    private void openRoom(String id, String title, String owner) {
        // Opening a room clears its forced-unread flag.
        ChatClient.setForcedUnread(prefs, id, false);
        Intent i = new Intent(this, ChatRoomActivity.class);
        i.putExtra("room", id); i.putExtra("title", title);
        // A null owner, as from a search hit in a room the poll never listed, is sent as an empty
        // string.
        i.putExtra("owner", owner == null ? "" : owner);
        startActivity(i);
    }

    // ---------- search ----------

    private void doSearch() {
        final String q = searchField.getText().toString().trim();
        // The query is trimmed first, so spaces do not count toward the two-character minimum.
        if (q.length() < 2) { Toast.makeText(this, "Type at least 2 letters to search", Toast.LENGTH_SHORT).show(); return; }
        final String host = prefs.getString("host", ""), session = prefs.getString("session", "");
        if (host.isEmpty()) { Toast.makeText(this, "Set the server in Settings first", Toast.LENGTH_SHORT).show(); return; }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the request so the results dialog is not covered.
        if (imm != null) imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        executor.execute(() -> {
            // Java always supports UTF-8, so the fallback to the raw query is not expected to run.
            String encoded; try { encoded = java.net.URLEncoder.encode(q, "UTF-8"); } catch (java.io.UnsupportedEncodingException e) { encoded = q; }
            Api.Result r = Api.get(host, "/api/chat/search?q=" + encoded, session);
            ui(() -> showResults(q, r));
        });
    }

    private void showResults(String q, Api.Result r) {
        // Code 0 is shown as no connection; any other failure shows the server's error text.
        if (r.code != 200) {
            Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show(); return;
        }
        JSONArray results = r.json().optJSONArray("results");
        if (results == null || results.length() == 0) {
            Toast.makeText(this, "No messages found for \"" + q + "\"", Toast.LENGTH_LONG).show(); return;
        }
        boolean dark = isDark();
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), dp(8));
        // A one-element array lets the row click handlers, created before the dialog exists, reach
        // it. Rows can only be tapped after show, by which time it is set.
        final AlertDialog[] dialog = new AlertDialog[1];
        for (int i = 0; i < results.length(); i++) {
            JSONObject hit = results.optJSONObject(i); if (hit == null) continue;
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(0, dp(8), 0, dp(8));
            item.addView(text(hit.optString("roomTitle") + "  \u00B7  " + hit.optString("user") + "  \u00B7  "
                    + android.text.format.DateFormat.format("d MMM HH:mm", new Date(hit.optLong("time"))),
                    13, true, dark ? 0xFF90CAF9 : 0xFF1565C0));
            TextView body = text(hit.optString("text"), 15, false, dark ? 0xFFEEEEEE : 0xFF212121);
            body.setMaxLines(4); body.setEllipsize(android.text.TextUtils.TruncateAt.END); item.addView(body);
            // The dialog is dismissed before the room opens, and the owner is looked up from the
            // last room poll.
            item.setOnClickListener(v -> { dialog[0].dismiss(); String room = hit.optString("room"); openRoom(room, hit.optString("roomTitle"), owners.get(room)); });
            box.addView(item);
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        dialog[0] = new AlertDialog.Builder(this)
                .setTitle(results.length() + " result" + (results.length() == 1 ? "" : "s") + " for \"" + q + "\"")
                .setView(scroll).setNegativeButton("Close", null).create();
        dialog[0].show();
    }

    // ---------- group management ----------

    private void newGroup() {
        // Only signed-in accounts may create groups, and a role of exactly GUEST is refused.
        if (!Account.signedIn(prefs)) {
            Toast.makeText(this, "Create an account to start a group", Toast.LENGTH_LONG).show(); return;
        }
        if ("GUEST".equals(prefs.getString("role", ""))) {
            Toast.makeText(this, "Guests cannot create groups - create a registered account", Toast.LENGTH_LONG).show(); return;
        }
        EditText name = new EditText(this); name.setHint("Group name (3 to 30 letters)");
        // The length filter caps the name at 30 characters while typing.
        name.setSingleLine(true); name.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(30) });
        RadioGroup kind = new RadioGroup(this);
        RadioButton priv = new RadioButton(this); priv.setId(View.generateViewId());
        priv.setText("Private - only people you invite can read it");
        RadioButton pub = new RadioButton(this); pub.setId(View.generateViewId());
        pub.setText("Public - anyone can read it");
        // Private is preselected, so a private group is requested unless public is picked.
        kind.addView(priv); kind.addView(pub); kind.check(priv.getId());
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(kind);
        new AlertDialog.Builder(this).setTitle("New group").setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Create", (d, w) -> createGroup(name.getText().toString().trim(),
                        kind.getCheckedRadioButtonId() == priv.getId()))
                .show();
    }

    /**
     * The private flag is sent as "true" or "false". On success, the reply's id, title and owner
     * open the new room. On failure, the account line is re-rendered because a 401 may have
     * cleared the stored account.
     */
    private void createGroup(String title, boolean priv) {
        String host = prefs.getString("host", ""), session = prefs.getString("session", "");
        executor.execute(() -> {
            Api.Result r = Api.post(host, "/api/chat/groups/create",
                    Api.form("title", title, "private", String.valueOf(priv)), session);
            if (r.code == 401) Account.clear(prefs);
            ui(() -> {
                signature = "";
                if (r.code == 200) {
                    JSONObject o = r.json();
                    // Only private groups get the hint about inviting people.
                    if (priv) Toast.makeText(this, "Group created. Tap Info in the room to invite people.", Toast.LENGTH_LONG).show();
                    openRoom(o.optString("id"), o.optString("title"), o.optString("owner"));
                } else { Toast.makeText(this, r.error(), Toast.LENGTH_LONG).show(); renderAccount(); }
            });
        });
    }

    /** Handles vstream://join?code=... links. */
    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        // Only links with scheme vstream and host join are handled; anything else returns early
        // and leaves the intent data in place.
        if (uri == null || !"vstream".equals(uri.getScheme()) || !"join".equals(uri.getHost())) return;
        String code = uri.getQueryParameter("code");
        intent.setData(null);   // consume, so it does not fire again
        // A missing or blank code is dropped; otherwise it is trimmed before the lookup.
        if (code != null && !code.trim().isEmpty()) startJoin(code.trim());
    }

    private void askForCode() {
        // Without an account, the user is sent to Settings instead of being shown the code dialog.
        if (!Account.signedIn(prefs)) {
            Toast.makeText(this, "Sign in or join as a guest first", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, SettingsActivity.class)); return;
        }
        EditText code = new EditText(this); code.setHint("Invite code (XXXXX-XXXXX)");
        code.setSingleLine(true);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Input is capped at 14 characters, and the capital-letters flag asks the keyboard for
        // upper case.
        code.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(14) });
        LinearLayout box = new LinearLayout(this); box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(code, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this).setTitle("Join with a code").setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Next", (d, w) -> startJoin(code.getText().toString().trim()))
                .show();
    }

    /** Look the code up first, describe the group, and only then join it. */
    private void startJoin(String code) {
        // A blank entry from the code dialog arrives empty after trimming and is ignored.
        if (code.isEmpty()) return;
        if (!Account.signedIn(prefs)) {
            new AlertDialog.Builder(this)
                    .setTitle("Sign in first")
                    .setMessage("To join a group you need an account or a guest account. "
                            + "Sign in, then open the invite again.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Sign in / join", (d, w) ->
                            startActivity(new Intent(this, SettingsActivity.class)))
                    .show();
            return;
        }
        // The lookup sends no session, only the host and the encoded code.
        final String host = prefs.getString("host", "");
        executor.execute(() -> {
            String encoded;
            try { encoded = java.net.URLEncoder.encode(code, "UTF-8"); }
            catch (java.io.UnsupportedEncodingException e) { encoded = code; }
            Api.Result r = Api.get(host, "/api/chat/invite?code=" + encoded, null);
            ui(() -> showJoinPreview(code, r));
        });
    }

    private void showJoinPreview(final String code, Api.Result r) {
        if (r.code != 200) {
            Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject o = r.json();
        String title = o.optString("title"), owner = o.optString("owner");
        // A missing members field reads as 0 and is shown as "0 members".
        int members = o.optInt("members");
        new AlertDialog.Builder(this)
                .setTitle("Join " + title + "?")
                .setMessage("Private group created by " + owner + " with " + members
                        + (members == 1 ? " member." : " members.")
                        + "\n\nOnly members can read it.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Join", (d, w) -> joinNow(code, title, owner))
                .show();
    }

    /**
     * Posts the code with the session. The room id from the reply opens the room, its title falls
     * back to the preview's title when absent, and the owner comes from the preview.
     */
    private void joinNow(String code, String title, String owner) {
        String host = prefs.getString("host", ""), session = prefs.getString("session", "");
        executor.execute(() -> {
            Api.Result r = Api.post(host, "/api/chat/groups/join", Api.form("code", code), session);
            // A 401 clears the stored account, and the error branch re-renders the account line to
            // match.
            if (r.code == 401) Account.clear(prefs);
            ui(() -> {
                signature = "";
                if (r.code == 200) {
                    JSONObject o = r.json();
                    openRoom(o.optString("room"), o.optString("title", title), owner);
                } else { Toast.makeText(this, r.error(), Toast.LENGTH_LONG).show(); renderAccount(); }
            });
        });
    }
}
