/*
 * Shows a chat group's details screen for the room passed in the launching Intent, and offers
 * actions that depend on the user's role. Each onStart calls load, which runs blocking Api calls
 * on one background thread and hands the results to render on the UI thread through ui. render
 * rebuilds every row and decides which buttons are shown. The rename, moderation, leave, delete
 * and invite actions each queue one POST on the same executor; on success they either call load
 * again or return to ChatListActivity. The room, title and owner fields are shared state: title
 * and owner are overwritten from server answers, and prefs supplies the host, session and username
 * for every request.
 */
package com.zalvinix.broadcaster;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupInfoActivity extends AppCompatActivity {

    /**
     * Intent extra keys. Callers pass the room, title and owner with these keys, and EXTRA_TITLE
     * is also the key of the result that doRename sends back.
     */
    static final String EXTRA_ROOM = "room";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_OWNER = "owner";
    /**
     * Prefix put in front of the title when the group is private.
     */
    private static final String LOCK = "\uD83D\uDD12 ";
    private static final String PREFS = "vstream";

    private SharedPreferences prefs;
    private String room, title, owner;
    private boolean isPrivate = true;
    /**
     * Usernames of muted members, lowercased with Locale.ROOT. render rebuilds this set before it
     * makes member rows, so memberRow can match names regardless of case.
     */
    private final Set<String> mutedLower = new HashSet<>();
    /**
     * There is one worker thread, so network calls run one at a time in the order they were
     * submitted. The load that a successful post queues therefore always runs after that post's
     * request.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TextView titleView, subView, noteView, membersHead, invitesHead, bannedHead;
    private LinearLayout membersBox, invitesBox, bannedBox;
    private Button renameBtn, inviteBtn, deleteBtn, leaveBtn, reportBtn, callGroupBtn;
    /**
     * Registered in a field initializer so that registration happens before the activity starts,
     * which the activity result API requires. Picked contacts are passed to onContactResult.
     */
    private final ActivityResultLauncher<Intent> contactLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onContactResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        room = getIntent().getStringExtra(EXTRA_ROOM);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        owner = getIntent().getStringExtra(EXTRA_OWNER);
        // The room is required; without it nothing can be loaded, so the screen closes at once. A
        // missing title falls back to the room id, and a missing owner becomes the empty string,
        // which isOwner never matches.
        if (room == null) { finish(); return; }
        if (title == null) title = room;
        if (owner == null) owner = "";

        titleView = findViewById(R.id.giTitle);
        subView = findViewById(R.id.giSub);
        noteView = findViewById(R.id.giNote);
        membersHead = findViewById(R.id.giMembersHead);
        invitesHead = findViewById(R.id.giInvitesHead);
        bannedHead = findViewById(R.id.giBannedHead);
        membersBox = findViewById(R.id.giMembers);
        invitesBox = findViewById(R.id.giInvites);
        bannedBox = findViewById(R.id.giBanned);
        renameBtn = findViewById(R.id.giRename);
        inviteBtn = findViewById(R.id.giInvite);
        deleteBtn = findViewById(R.id.giDelete);
        leaveBtn = findViewById(R.id.giLeave);
        reportBtn = findViewById(R.id.giReport);

        titleView.setText(title);
        findViewById(R.id.giBack).setOnClickListener(v -> finish());
        renameBtn.setOnClickListener(v -> rename());
        inviteBtn.setOnClickListener(v -> inviteMenu());
        deleteBtn.setOnClickListener(v -> confirmDelete());
        leaveBtn.setOnClickListener(v -> confirmLeave());
        reportBtn.setOnClickListener(v -> ReportHelper.start(this, prefs, "group", room, 0L, "", "the group " + title));
        // The call button is built in code and starts hidden. render shows it only for private
        // groups, and only when CallStarter.enabled allows it.
        callGroupBtn = new Button(this);
        callGroupBtn.setText("Call people in this group");
        callGroupBtn.setVisibility(View.GONE);
        callGroupBtn.setOnClickListener(v -> {
            final String[] kinds = new String[]{"Video call", "Voice call"};
            new AlertDialog.Builder(this)
                    .setTitle("Call people in " + title)
                    .setItems(kinds, (d, which) -> {
                        // Item 0 is a video call and item 1 a voice call. The picker lets the user
                        // choose at most one name fewer than CallStarter.maxPeople allows for that
                        // kind of call.
                        final boolean video = which == 0;
                        PeoplePicker.pick(this, prefs, "Who do you want to call?", "Call", room, new HashSet<>(), CallStarter.maxPeople(video) - 1,
                            names -> CallStarter.callPeople(this, prefs, names, video, room));
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
        // Place "call" above the report row, in the same column.
        android.view.ViewGroup callParent = (android.view.ViewGroup) reportBtn.getParent();
        LinearLayout.LayoutParams callLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        callLp.topMargin = dp(24);
        // Inserting at reportBtn's current index places the call button directly before the report
        // button and moves the report button down one position. The 24dp top margin separates the
        // call button from the view above it.
        callParent.addView(callGroupBtn, callParent.indexOfChild(reportBtn), callLp);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start, not only in onCreate, refreshes the screen whenever the user
        // returns from another screen, such as the contact picker.
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts the running request and drops any queued tasks. If a result still arrives
        // afterwards, the check in ui discards it.
        executor.shutdownNow();
    }

    private int dp(int v) {
        // Converts dp to pixels using the screen density and rounds to the nearest whole pixel. At
        // density 2.75, dp(24) gives 66 and dp(12) gives 33.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void ui(Runnable r) {
        runOnUiThread(() -> {
            // Background results can arrive after the user has left this screen. Skipping them
            // then means no views are updated and no activities are started from a finishing
            // activity.
            if (!isFinishing() && !isDestroyed()) r.run();
        });
    }

    private TextView text(String s, int sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    private boolean isOwner() {
        // The empty check stops an unknown owner from matching a device that has no stored
        // username. The comparison ignores case, like the other username checks in this class.
        return !owner.isEmpty() && owner.equalsIgnoreCase(prefs.getString("username", ""));
    }

    private String host() {
        return prefs.getString("host", "");
    }

    private String session() {
        return prefs.getString("session", "");
    }

    private void goToChatList() {
        // CLEAR_TOP together with SINGLE_TOP returns to an existing chat list instance instead of
        // stacking a new one. finish also closes this screen in case it is not above that
        // instance.
        Intent i = new Intent(this, ChatListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    // ---------- loading ----------

    private void load() {
        // The host and session are read on the UI thread before the task is queued, so the whole
        // load uses one consistent pair.
        final String h = host(), s = session();
        executor.execute(() -> {
            // Fetching a single message is enough to learn the group's title and private flag. A
            // 404 means the group is gone, and code 0 is treated as no connection.
            Api.Result info = Api.get(h, "/api/chat/messages?room=" + room + "&limit=1", s);
            if (info.code == 404) {
                ui(() -> {
                    Toast.makeText(this, "This group is not available any more", Toast.LENGTH_LONG).show();
                    goToChatList();
                });
                return;
            }
            if (info.code != 200) {
                // When the server cannot be reached or answers with another error, the screen
                // stays as it is and only the note text changes.
                ui(() -> noteView.setText(info.code == 0 ? "Cannot reach the server" : info.error()));
                return;
            }
            JSONObject infoJson = info.json();
            // If a field is missing, the current title is kept and the group counts as public,
            // because optBoolean defaults to false.
            final String newTitle = infoJson.optString("title", title);
            final boolean priv = infoJson.optBoolean("private");
            Api.Result members = null, muted = null, invites = null, banned = null;
            // Public groups skip all member requests. render then receives only null results and
            // shows no member, invite or banned lists.
            if (priv) {
                members = Api.get(h, "/api/chat/groups/members?room=" + room, s);
                // Admin status is taken from the owner that the members response reports now, not
                // from the cached field, so the admin-only lists are fetched only when this user
                // is the admin at load time. If the members call fails, ownerNow stays false and
                // the three admin requests are skipped.
                boolean ownerNow = false;
                if (members.code == 200) {
                    String o = members.json().optString("owner", owner);
                    ownerNow = o.equalsIgnoreCase(prefs.getString("username", ""));
                }
                if (ownerNow) {
                    muted = Api.get(h, "/api/chat/groups/muted?room=" + room, s);
                    invites = Api.get(h, "/api/chat/groups/invites?room=" + room, s);
                    banned = Api.get(h, "/api/chat/groups/banned?room=" + room, s);
                }
            }
            // These final copies are needed because the lambda below cannot capture locals that
            // were reassigned.
            final Api.Result membersRes = members, mutedRes = muted, invitesRes = invites, bannedRes = banned;
            ui(() -> render(newTitle, priv, membersRes, mutedRes, invitesRes, bannedRes));
        });
    }

    private void render(String newTitle, boolean priv, Api.Result members, Api.Result muted,
                        Api.Result invites, Api.Result banned) {
        // A 404 from the members list means the group still answered the first request but this
        // user is no longer a member of it.
        if (members != null && members.code == 404) {
            Toast.makeText(this, "You are no longer in this group", Toast.LENGTH_LONG).show();
            goToChatList();
            return;
        }
        title = newTitle;
        isPrivate = priv;
        JSONArray list = null;
        if (members != null && members.code == 200) {
            JSONObject mo = members.json();
            // The owner is refreshed before isOwner runs, so button visibility follows the
            // server's current admin.
            owner = mo.optString("owner", owner);
            list = mo.optJSONArray("members");
        }
        boolean mine = isOwner();

        titleView.setText((priv ? LOCK : "") + title);
        // For example, 1 member gives "1 member" and 3 give "3 members". If the members call
        // failed, the count shows 0.
        int count = list == null ? 0 : list.length();
        subView.setText(priv
                ? "Private group \u00b7 " + count + " member" + (count == 1 ? "" : "s") + " \u00b7 Group admin: " + owner
                : "Public group \u00b7 anyone can read it \u00b7 Group admin: " + owner);
        noteView.setText(!priv ? "Members and invites are only for private groups. Anyone can read this group." : "");

        // Visibility by role: the admin of a private group sees rename, invite and delete. The
        // admin of a public group sees rename and delete. A non-admin of a private group sees
        // leave and report. A non-admin of a public group sees only report.
        renameBtn.setVisibility(mine ? View.VISIBLE : View.GONE);
        inviteBtn.setVisibility(mine && priv ? View.VISIBLE : View.GONE);
        deleteBtn.setVisibility(mine ? View.VISIBLE : View.GONE);
        leaveBtn.setVisibility(!mine && priv ? View.VISIBLE : View.GONE);
        reportBtn.setVisibility(mine ? View.GONE : View.VISIBLE);
        callGroupBtn.setVisibility(priv && CallStarter.enabled(prefs) ? View.VISIBLE : View.GONE);
        membersHead.setVisibility(priv ? View.VISIBLE : View.GONE);

        // The set is cleared on every render so that an unmuted user does not keep the muted
        // label. It is filled only when the muted list was fetched, which load does only for the
        // admin.
        mutedLower.clear();
        if (muted != null && muted.code == 200) {
            JSONArray ma = muted.json().optJSONArray("muted");
            if (ma != null) {
                for (int i = 0; i < ma.length(); i++) {
                    JSONObject mo = ma.optJSONObject(i);
                    if (mo != null) mutedLower.add(mo.optString("username").toLowerCase(Locale.ROOT));
                }
            }
        }

        // All three lists are rebuilt from scratch each time, and null entries in the arrays are
        // skipped.
        membersBox.removeAllViews();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.optJSONObject(i);
                if (m != null) membersBox.addView(memberRow(m, mine));
            }
        }

        bannedBox.removeAllViews();
        // banned is non-null only when load fetched it for the admin, so only the admin sees this
        // section. An empty or missing array shows a placeholder line instead of rows.
        boolean showBanned = banned != null && banned.code == 200;
        bannedHead.setVisibility(showBanned ? View.VISIBLE : View.GONE);
        if (showBanned) {
            JSONArray ba = banned.json().optJSONArray("banned");
            if (ba == null || ba.length() == 0) {
                bannedBox.addView(text("Nobody is removed or suspended.", 14, false));
            } else {
                for (int i = 0; i < ba.length(); i++) {
                    JSONObject b = ba.optJSONObject(i);
                    if (b != null) bannedBox.addView(bannedRow(b));
                }
            }
        }

        invitesBox.removeAllViews();
        // Follows the same rule as the banned section: it appears only when the admin's invite
        // request returned 200.
        boolean showInvites = invites != null && invites.code == 200;
        invitesHead.setVisibility(showInvites ? View.VISIBLE : View.GONE);
        if (showInvites) {
            JSONArray ia = invites.json().optJSONArray("invites");
            if (ia == null || ia.length() == 0) {
                invitesBox.addView(text("No active invites. Use Invite to make one.", 14, false));
            } else {
                for (int i = 0; i < ia.length(); i++) {
                    JSONObject inv = ia.optJSONObject(i);
                    if (inv != null) invitesBox.addView(inviteRow(inv));
                }
            }
        }
    }

    private View memberRow(final JSONObject m, final boolean iAmOwner) {
        final String name = m.optString("name");
        boolean ownerRow = m.optBoolean("owner");
        boolean online = m.optBoolean("online");
        // The muted flag is captured now, so the menu offers Unmute or the Mute choices according
        // to the list as it was at render time.
        final boolean muted = mutedLower.contains(name.toLowerCase(Locale.ROOT));
        boolean me = name.equalsIgnoreCase(prefs.getString("username", ""));

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(online ? "\u25CF " : "\u25CB ");
        // Only the first character, the status dot, is coloured: green when the member is online
        // and grey otherwise.
        sb.setSpan(new ForegroundColorSpan(online ? 0xFF43A047 : 0xFF9E9E9E), 0, 1,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(name);
        if ("GUEST".equals(m.optString("role"))) sb.append(" (guest)");
        if (ownerRow) sb.append("  \u00b7  Group admin");
        if (muted) sb.append("  \u00b7  muted");
        if (me) sb.append("  \u00b7  you");
        TextView row = text("", 17, false);
        row.setText(sb);
        row.setPadding(0, dp(12), 0, dp(12));
        // The user's own row gets no click listener. The admin gets the moderation menu for other
        // members. Non-admins get the call and report menu for everyone, including the admin.
        if (!me) {
            final boolean canManage = iAmOwner && !ownerRow;
            row.setOnClickListener(v -> {
                if (canManage) showMemberMenu(name, muted);
                else showOtherMenu(name);
            });
        }
        return row;
    }

    private View bannedRow(final JSONObject b) {
        final String name = b.optString("username");
        String when;
        // A suspension with a null hoursLeft has no end date. Otherwise the remaining hours are
        // shown; for example, 5 gives "suspended, 5 h left". Any other kind is shown as removed.
        if ("suspended".equals(b.optString("kind"))) {
            when = b.isNull("hoursLeft") ? "suspended until you reinstate"
                    : "suspended, " + b.optInt("hoursLeft") + " h left";
        } else {
            when = "removed";
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, dp(8), 0, dp(8));
        box.addView(text(name + "  \u00b7  " + when, 16, false));
        Button reinstate = new Button(this);
        reinstate.setText("Reinstate");
        // Reinstating goes through post, which fetches the lists again on success.
        reinstate.setOnClickListener(v -> post("/api/chat/groups/reinstate",
                Api.form("room", room, "username", name), name + " is back in the group"));
        box.addView(reinstate);
        return box;
    }

    private View inviteRow(JSONObject inv) {
        final String code = inv.optString("code");
        final String link = inv.optString("link");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, dp(8), 0, dp(8));
        // expires is read as epoch milliseconds, and "d MMM" shows the day and short month name.
        // uses and maxUses show 0 when they are absent.
        box.addView(text(code + "   \u00b7   used " + inv.optInt("uses") + " of "
                + inv.optInt("maxUses") + "   \u00b7   until "
                + DateFormat.format("d MMM", new Date(inv.optLong("expires"))), 15, false));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button share = new Button(this);
        share.setText("Share");
        // The shared text uses this invite's maxUses, so a 20-use invite reads "for up to 20
        // people".
        share.setOnClickListener(v -> share(inviteText(link, code, inv.optInt("maxUses"))));
        Button revoke = new Button(this);
        revoke.setText("Revoke");
        revoke.setOnClickListener(v -> post("/api/chat/groups/invite/revoke",
                Api.form("room", room, "code", code), "Invite revoked"));
        buttons.addView(share);
        buttons.addView(revoke);
        box.addView(buttons);
        return box;
    }

    // ---------- actions ----------

    private void post(final String path, final String body, final String success) {
        // This is the common path for admin actions: one POST on the executor. On 200 it shows the
        // success toast, unless success is null, and then reloads; on any other code it shows the
        // server error.
        final String h = host(), s = session();
        executor.execute(() -> {
            Api.Result r = Api.post(h, path, body, s);
            // A 401 clears the stored account on the worker thread before the UI is updated, and
            // the error toast is still shown.
            if (r.code == 401) Account.clear(prefs);
            ui(() -> {
                if (r.code == 200) {
                    if (success != null) Toast.makeText(this, success, Toast.LENGTH_SHORT).show();
                    load();
                } else {
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    // ---------- member menus ----------

    private void showOtherMenu(final String name) {
        // The call entries appear only when calling is enabled. The chosen entry is identified by
        // its label, and report is the fallback.
        final String[] items = CallStarter.enabled(prefs)
            ? new String[]{"Voice call", "Video call", "Report " + name}
            : new String[]{"Report " + name};
        new AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(items, (d, which) -> {
            String picked = items[which];
            if (picked.equals("Voice call") || picked.equals("Video call")) {
                CallStarter.callPerson(this, prefs, name, picked.equals("Video call"), room);
            } else {
                ReportHelper.start(this, prefs, "user", room, 0L, name, name + " in " + title);
            }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void showMemberMenu(final String name, boolean muted) {
        final List<String> items = new ArrayList<>();
        if (muted) {
            items.add("Unmute " + name);
        } else {
            items.add("Mute for 1 hour");
            items.add("Mute for 24 hours");
            items.add("Mute until I unmute");
        }
        items.add("Suspend for 24 hours");
        items.add("Suspend for 7 days");
        items.add("Suspend until I reinstate");
        items.add("Remove " + name + " from the group");
        if (CallStarter.enabled(prefs)) {
            // The call options are inserted at the front after the rest of the list is built, so
            // they come first, and the report entry is added last.
            items.add(0, "Voice call");
            items.add(1, "Video call");
        }
        items.add("Report this person");
        final String[] labels = items.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(labels, (d, which) -> {
                    String choice = labels[which];
                    if (choice.equals("Voice call") || choice.equals("Video call")) {
                        CallStarter.callPerson(this, prefs, name, choice.equals("Video call"), room);
                    }
                    else if (choice.startsWith("Unmute"))
                        post("/api/chat/groups/unmute", Api.form("room", room, "username", name), name + " can post again");
                    else if (choice.startsWith("Mute for 1"))
                        post("/api/chat/groups/mute", Api.form("room", room, "username", name, "hours", "1"), name + " muted for 1 hour");
                    else if (choice.startsWith("Mute for 24"))
                        post("/api/chat/groups/mute", Api.form("room", room, "username", name, "hours", "24"), name + " muted for 24 hours");
                    else if (choice.startsWith("Mute until"))
                        post("/api/chat/groups/mute", Api.form("room", room, "username", name, "hours", "0"), name + " muted");
                    else if (choice.startsWith("Suspend for 24"))
                        confirmSuspend(name, "24", "for 24 hours");
                    else if (choice.startsWith("Suspend for 7"))
                        confirmSuspend(name, "168", "for 7 days");
                    else if (choice.startsWith("Suspend until"))
                        confirmSuspend(name, "0", "until you reinstate them");
                    else if (choice.startsWith("Remove"))
                        confirmRemove(name);
                    else
                        ReportHelper.start(this, prefs, "user", room, 0L, name, name + " in " + title);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * hours is sent unchanged as the request value. label only fills the dialog title, giving for
     * example "Suspend <name> for 7 days?".
     */
    private void confirmSuspend(final String name, final String hours, String label) {
        new AlertDialog.Builder(this)
                .setTitle("Suspend " + name + " " + label + "?")
                .setMessage(name + " loses access to this group. A timed suspension ends by itself and puts them back; "
                        + "you can also reinstate them any time from the list below.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Suspend", (d, which) -> post("/api/chat/groups/suspend",
                        Api.form("room", room, "username", name, "hours", hours), name + " suspended"))
                .show();
    }

    private void confirmRemove(final String name) {
        new AlertDialog.Builder(this)
                .setTitle("Remove " + name + "?")
                .setMessage(name + " will lose access to this group and cannot rejoin with an old invite. "
                        + "You can reinstate them from the list below, or invite them again by name.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (d, which) -> post("/api/chat/groups/remove",
                        Api.form("room", room, "username", name), name + " removed"))
                .show();
    }

    // ---------- rename, delete, leave ----------

    private void rename() {
        // The field is pre-filled with the current title, with the cursor at the end, on one line
        // and limited to 30 characters. The text is trimmed before it is sent.
        final EditText input = new EditText(this);
        input.setText(title);
        input.setSelection(input.getText().length());
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        LinearLayout box = new LinearLayout(this);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this)
                .setTitle("Rename group")
                .setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Rename", (d, which) -> doRename(input.getText().toString().trim()))
                .show();
    }

    private void doRename(final String newName) {
        final String h = host(), s = session();
        executor.execute(() -> {
            Api.Result r = Api.post(h, "/api/chat/groups/rename", Api.form("room", room, "title", newName), s);
            ui(() -> {
                if (r.code == 200) {
                    Intent data = new Intent();
                    // The result Intent carries the title the server returns, or the typed name if
                    // none is returned, so the calling screen can show the new title after this
                    // one closes. load then refreshes this screen as well.
                    data.putExtra(EXTRA_TITLE, r.json().optString("title", newName));
                    setResult(RESULT_OK, data);
                    Toast.makeText(this, "Group renamed", Toast.LENGTH_SHORT).show();
                    load();
                } else {
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("Delete " + title + "?")
                .setMessage("The group and all its messages will be deleted for everyone. This cannot be undone.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, which) -> doLeaveOrDelete("/api/chat/groups/delete", "Group deleted"))
                .show();
    }

    private void confirmLeave() {
        new AlertDialog.Builder(this)
                .setTitle("Leave " + title + "?")
                .setMessage("You will no longer see this group. You can only come back if you are invited again.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Leave", (d, which) -> doLeaveOrDelete("/api/chat/groups/leave", "You left the group"))
                .show();
    }

    /**
     * Leave and delete share this flow and differ only in the path and the message. On success the
     * screen returns to the chat list, because the group is no longer open to this user.
     */
    private void doLeaveOrDelete(final String path, final String done) {
        final String h = host(), s = session();
        executor.execute(() -> {
            Api.Result r = Api.post(h, path, Api.form("room", room), s);
            ui(() -> {
                if (r.code == 200) {
                    Toast.makeText(this, done, Toast.LENGTH_SHORT).show();
                    goToChatList();
                } else {
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    // ---------- invites ----------

    private void inviteMenu() {
        // "Cancel" is a list entry with no branch, so choosing it only closes the dialog.
        final String[] choices = {"From my phone contacts", "By username", "Create a link or code", "Cancel"};
        new AlertDialog.Builder(this)
                .setTitle("Invite to " + title)
                .setItems(choices, (d, which) -> {
                    if (which == 0) pickContact();
                    else if (which == 1) inviteByUsername();
                    else if (which == 2) linkOrCode();
                })
                .show();
    }

    private void pickContact() {
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
            // Launching throws ActivityNotFoundException when no installed app can pick a phone
            // contact.
            contactLauncher.launch(pick);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No contacts app was found on this phone", Toast.LENGTH_LONG).show();
        }
    }

    private void onContactResult(ActivityResult result) {
        // Cancelled picks, and results without a contact URI, are ignored silently.
        if (result.getResultCode() != RESULT_OK || result.getData() == null
                || result.getData().getData() == null) {
            return;
        }
        Uri uri = result.getData().getData();
        String number = "", name = "";
        // The order of the projection fixes the column indexes: 0 is the number and 1 the display
        // name. try-with-resources closes the cursor and also accepts a null cursor.
        try (Cursor c = getContentResolver().query(uri,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                number = c.getString(0);
                name = c.getString(1);
            }
        } catch (RuntimeException e) {
            // Any query failure is treated like a missing number, so the user gets the same toast.
            number = "";
        }
        if (number == null || number.trim().isEmpty()) {
            Toast.makeText(this, "That contact has no phone number", Toast.LENGTH_LONG).show();
            return;
        }
        // A null name becomes empty so that sendSms falls back to the word "them".
        createInviteForSms(number.trim(), name == null ? "" : name);
    }

    private void createInviteForSms(final String number, final String contactName) {
        final String h = host(), s = session();
        executor.execute(() -> {
            // Each picked contact gets its own single-use invite that lasts 7 days, which matches
            // the wording built by inviteText.
            Api.Result r = Api.post(h, "/api/chat/groups/invite/create",
                    Api.form("room", room, "uses", "1", "days", "7"), s);
            ui(() -> {
                if (r.code == 200) {
                    JSONObject o = r.json();
                    sendSms(number, contactName, inviteText(o.optString("link"), o.optString("code"), 1));
                    // Reloads so that the new invite appears in the admin's invite list.
                    load();
                } else {
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private String inviteText(String link, String code, int uses) {
        // Falls back to "Someone" when no username is stored. The 7-day wording holds because
        // every invite this class creates sends days=7. A uses value of 1 reads "once", and 20
        // reads "for up to 20 people".
        return prefs.getString("username", "Someone") + " invited you to join the group \""
                + title + "\" on Memoryq.\n\nOpen this link: " + link
                + "\nOr enter this code in the app: " + code
                + "\n\nThe invite works " + (uses == 1 ? "once" : "for up to " + uses + " people")
                + " and expires in 7 days.";
    }

    private void sendSms(String number, String contactName, String text) {
        // The number is URI-encoded so that spaces, plus signs and similar characters survive
        // inside the smsto: URI. sms_body pre-fills the message, which the user still has to send.
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        sms.putExtra("sms_body", text);
        try {
            startActivity(sms);
            Toast.makeText(this, "Press Send in your messages app to invite "
                    + (contactName.isEmpty() ? "them" : contactName), Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            // If no app handles the SMS intent, the same text goes to the share sheet instead.
            share(text);
        }
    }

    private void share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser makes the system show the app chooser every time.
        startActivity(Intent.createChooser(send, "Share invite"));
    }

    private void inviteByUsername() {
        final EditText input = new EditText(this);
        input.setHint("Their Memoryq username");
        input.setSingleLine(true);
        // Usernames are limited to 24 characters, and blank input sends nothing.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        LinearLayout box = new LinearLayout(this);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this)
                .setTitle("Invite by username")
                .setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send invitation", (d, which) -> {
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty())
                        post("/api/chat/groups/invite/user", Api.form("room", room, "username", name),
                                "Invitation sent. " + name + " will see it in their Chat window.");
                })
                .show();
    }

    private void linkOrCode() {
        final String[] choices = {"One person (single use, 7 days)", "Up to 20 people (7 days)"};
        new AlertDialog.Builder(this)
                .setTitle("Create a link or code")
                .setItems(choices, (d, which) -> createShareInvite(which == 0 ? "1" : "20"))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void createShareInvite(final String uses) {
        final String h = host(), s = session();
        executor.execute(() -> {
            Api.Result r = Api.post(h, "/api/chat/groups/invite/create",
                    Api.form("room", room, "uses", uses, "days", "7"), s);
            ui(() -> {
                if (r.code == 200) {
                    JSONObject o = r.json();
                    // uses is always one of the two numeric strings from linkOrCode, so parseInt
                    // cannot fail here. The same count drives the wording of the invite text.
                    share(inviteText(o.optString("link"), o.optString("code"), Integer.parseInt(uses)));
                    load();
                } else {
                    Toast.makeText(this, r.code == 0 ? "Cannot reach the server" : r.error(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
