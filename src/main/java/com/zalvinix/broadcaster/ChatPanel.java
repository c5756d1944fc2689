/*
 * Displays and drives one chat room inside a vertical LinearLayout, polling the server every two
 * seconds and rebuilding message bubbles on the main thread. A self-reposting poll Runnable on the
 * main Handler calls fetch, which runs the HTTP request on a single background thread and posts
 * the result back through View.post to showMessages, which fills the typing, online, pins and
 * message views. Actions from the long-press menu, the composer and the emoji picker follow the
 * same path: capture the room, host and session on the main thread, post on the worker, then
 * refresh through afterAction or fetch. bind, start, stop and release must follow the host's
 * lifecycle, and after release every background task is silently dropped.
 */
package com.zalvinix.broadcaster;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A reusable, self-managing chat panel: renders room messages, typing,
 * online, pins, reply/edit/forward, reactions, message info, and the
 * composer. Point it at a room with bind(room, owner) and call start()/stop()
 * with the activity lifecycle.
 */
public class ChatPanel extends LinearLayout {
    /**
     * Shared preferences file this panel reads host, session, username and role from, and where it
     * keeps the per-room "cleared_" cutoffs written by clearHistory.
     */
    private static final String PREFS = "vstream";
    /**
     * Delay between the end of one poll tick and the next; each tick queues a new request even if
     * the previous one has not returned, and the single worker thread runs them in order.
     */
    private static final long POLL_MS = 2000;
    /**
     * Edit window of 20 minutes, that is 1,200,000 ms, measured from the message's server "time"
     * against the device clock in showMenu.
     */
    private static final long EDIT_WINDOW_MS = 20 * 60 * 1000;
    /**
     * Minimum gap between two typing notifications sent by maybeTyping.
     */
    private static final long TYPING_EVERY_MS = 3000;
    /**
     * Grey tick color for a sent message with no read count, used as the color of the tick mark in
     * bubble.
     */
    private static final int TICK_SENT = 0xFF757575;
    /**
     * Blue tick color used once the message's read count is above zero.
     */
    private static final int TICK_READ = 0xFF1E88E5;
    private static final int GREEN = 0xFF2E7D32;
    private static final String PIN = "📌";
    /**
     * Reaction choices offered by the emoji picker, in display order; package-visible so other
     * classes in the package can reuse the same set.
     */
    static final String[] EMOJI = {"👍", "❤️", "😂", "😮", "😢", "🙏"};

    private final SharedPreferences prefs;
    /**
     * Main-looper handler that schedules the poll loop, so every tick and every UI change it makes
     * happens on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread for all network calls, so requests from this panel run one at a time in
     * submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Formats message times as hours and minutes in the device locale; it is only used from bubble
     * on the main thread.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.getDefault());

    // views
    private final TextView statusView;
    private final TextView onlineView;
    private final TextView pinnedView;
    private final TextView typingView;
    private final TextView errorView;
    private final TextView barText;
    private final ScrollView scroll;
    private final LinearLayout list;
    private final View bar;
    private final View inputRow;
    private final View viewerBar;
    private final EditText input;
    private final Button sendBtn;

    // state
    private String roomId = null;
    /**
     * Room owner name, compared case-insensitively with the signed-in name to allow the owner to
     * delete others' messages; never null, since bind maps null to "".
     */
    private String roomOwner = "";
    /**
     * Id of the message being replied to, or 0 when not replying; 0 is also what send posts as the
     * reply field.
     */
    private long replyToId = 0;
    /**
     * Id of the message being edited, or 0; while above zero, send posts an edit instead of a new
     * message and maybeTyping stays silent.
     */
    private long editingId = 0;
    /**
     * Fingerprint of the last rendered response; "" forces the next showMessages to rebuild the
     * list.
     */
    private String signature = "";
    /**
     * True between start and stop; the poll loop and sendRead both check it.
     */
    private boolean running = false;
    /**
     * Guards send against a second submit while one request is still in flight.
     */
    private boolean sending = false;
    /**
     * Wall-clock time of the last typing notification, used by maybeTyping to throttle.
     */
    private long lastTypingSent = 0;
    /**
     * Highest message id the server reported as lastId in the latest good fetch; it drives read
     * receipts and the clearHistory cutoff.
     */
    private long knownLastId = 0;
    /**
     * Highest id already sent as a read receipt, so the same position is not reported twice.
     */
    private long lastReadSent = 0;
    /**
     * Pin array from the latest fetch, kept for showPinsDialog; null until a fetch returns pins.
     */
    private JSONArray pinsData = null;
    /**
     * Lower-cased online names for the green dot in bubble, matched regardless of case.
     */
    private final Set<String> onlineLower = new HashSet<>();
    /**
     * Online names as received, in server order, offered by pickOnline.
     */
    private final List<String> onlineNames = new ArrayList<>();

    /**
     * Poll loop: each run fetches once and reposts itself, so it keeps going until stop removes
     * it, running turns false, or roomId becomes null.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Returning without reposting is what ends the loop, so a null room or stopped panel
            // stops polling on the next tick.
            if (!running || roomId == null) return;
            fetch();
            handler.postDelayed(this, POLL_MS);
        }
    };

    public ChatPanel(Context context) { this(context, null); }

    /**
     * Inflates the panel layout into this view and wires every listener; the panel does not poll
     * until bind gives it a room and start sets running.
     */
    public ChatPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The layout is attached to this view, so the findViewById calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.view_chat_panel, this, true);
        statusView = findViewById(R.id.panelStatus);
        onlineView = findViewById(R.id.panelOnline);
        onlineView.setOnClickListener(v -> pickOnline());
        pinnedView = findViewById(R.id.panelPinned);
        typingView = findViewById(R.id.panelTyping);
        errorView = findViewById(R.id.panelError);
        barText = findViewById(R.id.panelBarText);
        scroll = findViewById(R.id.panelScroll);
        list = findViewById(R.id.panelMessages);
        bar = findViewById(R.id.panelBar);
        inputRow = findViewById(R.id.panelInputRow);
        viewerBar = findViewById(R.id.panelViewerBar);
        input = findViewById(R.id.panelInput);
        sendBtn = findViewById(R.id.panelSend);

        sendBtn.setOnClickListener(v -> send());
        pinnedView.setOnClickListener(v -> showPinsDialog());
        findViewById(R.id.panelBarClose).setOnClickListener(v -> clearBar(true));
        findViewById(R.id.panelJoin).setOnClickListener(v ->
                getContext().startActivity(new Intent(getContext(), SettingsActivity.class)));
        // Scrolling to within the bottom margin sends a read receipt; sendRead itself drops
        // repeats.
        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> {
            if (isAtBottom()) sendRead();
        });
        // Every text change may notify the server that this user is typing; maybeTyping decides
        // whether a request is actually sent.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { maybeTyping(); }
        });
    }

    /** Point the panel at a room; with null, polling ends at its next tick. */
    public void bind(String room, String owner) {
        // All per-room state is reset so nothing from the previous room (signature, last id, read
        // position, pins, bubbles) leaks into the new one.
        roomId = room;
        roomOwner = owner == null ? "" : owner;
        // An empty signature makes sure the first fetch for the new room rebuilds the list.
        signature = "";
        knownLastId = 0;
        lastReadSent = 0;
        pinsData = null;
        onlineLower.clear();
        list.removeAllViews();
        typingView.setVisibility(GONE);
        onlineView.setVisibility(GONE);
        pinnedView.setVisibility(GONE);
        errorView.setText("");
        statusView.setText(room != null ? "Loading..." : "");
        // Passing true also empties the composer if an edit of the old room's message was in
        // progress.
        clearBar(true);
        applyAccountState();
        // Restarts the loop at once when already running, so the new room loads without waiting
        // for a pending tick; removing callbacks first keeps only one loop alive.
        if (running && room != null) {
            handler.removeCallbacks(poll);
            handler.post(poll);
        }
    }

    /** Forget all messages in the current room: everything already loaded is
     *  hidden, and later messages start from here. The cutoff is saved so the
     *  messages stay hidden later on. */
    public void clearHistory() {
        if (roomId == null) return;
        // The cutoff is the newest message id seen so far, kept per room. showMessages skips every
        // id at or below it, so clearing right after a fetch that reported lastId 120 hides ids 1
        // to 120. A cutoff saved earlier is never lowered, even before the first fetch.
        prefs.edit().putLong("cleared_" + roomId,
                Math.max(knownLastId, prefs.getLong("cleared_" + roomId, 0))).apply();
        // The cutoff is not part of the signature, so without this reset the next identical
        // response would skip the rebuild and the hidden messages would stay on screen.
        signature = "";
        list.removeAllViews();
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    /**
     * Marks the panel running, refreshes the signed-in or viewer controls, and starts polling
     * immediately when a room is bound.
     */
    public void start() {
        running = true;
        applyAccountState();
        // Removing any queued tick first prevents two loops from running after repeated start
        // calls.
        handler.removeCallbacks(poll);
        if (roomId != null) handler.post(poll);
    }

    /**
     * Stops the poll loop; requests already on the worker still finish and post their results.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(poll);
    }

    /**
     * Ends polling and shuts the worker down; after this, run drops any new task, so the panel
     * cannot be restarted with network access.
     */
    public void release() {
        stop();
        executor.shutdownNow();
    }

    /**
     * Converts dp to pixels with rounding; for example 10 dp at density 2.75 gives 27.5, rounded
     * to 28.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Submits work to the worker; once release has shut it down, the RejectedExecutionException is
     * swallowed and the task simply never runs.
     */
    private void run(Runnable r) {
        try { executor.execute(r); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Signed-in name used to recognize own messages and to skip self in the online picker; "" when
     * none is saved.
     */
    private String ownName() { return prefs.getString("username", ""); }

    /**
     * Signed-in users get the composer, others get the viewer bar with its join button.
     */
    private void applyAccountState() {
        boolean signed = Account.signedIn(prefs);
        inputRow.setVisibility(signed ? VISIBLE : GONE);
        viewerBar.setVisibility(signed ? GONE : VISIBLE);
        // A viewer cannot reply or edit, so any open reply or edit bar is closed and an edit draft
        // discarded.
        if (!signed) clearBar(true);
    }

    private boolean isAtBottom() {
        // Counts as at bottom when there is no content yet, or the visible bottom is within 60 dp
        // of the content end; for example scrollY 1000 plus height 800 is 1800, against content
        // 1900 minus 120 px at density 2, which is 1780, so true.
        View content = scroll.getChildAt(0);
        return content == null
                || scroll.getScrollY() + scroll.getHeight() >= content.getHeight() - dp(60);
    }

    // ---------- network ----------

    private void fetch() {
        // Room id is copied first so the worker and the result check both use the room that was
        // current when the request started.
        String room = roomId;
        if (room == null) return;
        String host = prefs.getString("host", "");
        // With no server set no request is made, but the poll loop keeps ticking and shows this
        // hint each time.
        if (host.isEmpty()) {
            statusView.setText("Set the server in Settings first");
            return;
        }
        String session = prefs.getString("session", "");
        run(() -> {
            // The limit parameter requests at most 50 messages per poll; the request runs on the
            // worker thread.
            Api.Result r = Api.get(host, "/api/chat/messages?room=" + room + "&limit=50", session);
            // Results go back through View.post so all view changes happen on the main thread.
            post(() -> {
                // A response for a room the panel has since left is dropped, so a slow reply
                // cannot draw old messages into the new room.
                if (!room.equals(roomId)) return;
                showMessages(r);
            });
        });
    }

    /**
     * Turns one poll response into the visible state: error text for failed codes, otherwise
     * typing, online and pins first, then the message list only when the content changed.
     */
    private void showMessages(Api.Result r) {
        if (r.code == 404) {
            statusView.setText("This room is not available - it may have been deleted,"
                    + " or you may have been removed from it");
            return;
        }
        if (r.code != 200) {
            // A code of 0 is treated as no connection; other failures show the result's error
            // text.
            statusView.setText(r.code == 0 ? "Cannot reach the server" : r.error());
            return;
        }
        statusView.setText("");
        JSONObject data = r.json();
        showTyping(data.optJSONArray("typing"));
        showOnline(data);
        showPins(data.optJSONArray("pins"));
        JSONArray arr = data.optJSONArray("messages");
        // Without a messages array, the typing, online and pins views are still updated, but
        // lastId, seen state and the list stay as they were.
        if (arr == null) return;
        knownLastId = data.optLong("lastId", 0);
        // The signature covers the signed-in name, the online list, a hash of the pins and a hash
        // of each message's JSON. If it matches the last render, the list is not rebuilt, which
        // keeps the scroll position and avoids redrawing every two seconds.
        StringBuilder sig = new StringBuilder(ownName()).append('|')
                .append(data.optJSONArray("online")).append('|')
                .append(String.valueOf(data.optJSONArray("pins")).hashCode()).append('|');
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m != null) sig.append(m.toString().hashCode()).append(',');
        }
        // The room is marked seen up to lastId on every good fetch, before the unchanged check, so
        // it happens even when nothing is redrawn.
        ChatClient.markSeen(prefs, roomId, knownLastId);
        if (sig.toString().equals(signature)) {
            // Even without a rebuild, a user sitting at the bottom gets a receipt for any new
            // lastId.
            scroll.post(() -> { if (isAtBottom()) sendRead(); });
            return;
        }
        signature = sig.toString();
        // Measured before the old bubbles are removed, so auto-scroll only happens for a user who
        // was already at the bottom.
        boolean atBottom = isAtBottom();
        list.removeAllViews();
        // The placeholder depends only on the server sending no messages; messages hidden by the
        // cutoff do not produce it.
        if (arr.length() == 0) {
            TextView empty = text("No messages yet. Say hello!", 15, false, 0xFF757575);
            empty.setPadding(dp(16), dp(16), dp(16), dp(16));
            list.addView(empty);
        }
        long cleared = prefs.getLong("cleared_" + roomId, 0);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            // Messages at or below the saved cutoff are skipped, and so are entries that are not
            // JSON objects.
            if (m == null || m.optLong("id") <= cleared) continue;
            list.addView(bubble(m));
        }
        // Scrolling and the read check are posted so they run after layout has measured the new
        // bubbles.
        if (atBottom) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        scroll.post(() -> { if (isAtBottom()) sendRead(); });
    }

    private void showTyping(JSONArray typing) {
        // A null array counts as nobody typing; for example three names give "3 people are
        // typing…".
        int n = typing == null ? 0 : typing.length();
        if (n == 0) { typingView.setVisibility(GONE); return; }
        String line;
        if (n == 1) line = typing.optString(0) + " is typing…";
        else if (n == 2) line = typing.optString(0) + " and " + typing.optString(1) + " are typing…";
        else line = n + " people are typing…";
        typingView.setText(line);
        typingView.setVisibility(VISIBLE);
    }

    /** Open the person action sheet. */
    private void tapPerson(String who) {
        // The action sheet needs an Activity; when the context does not lead to one, the tap does
        // nothing.
        Activity a = PersonActions.activityOf(getContext());
        if (a != null) PersonActions.show(a, prefs, who, roomId);
    }

    /** Tap the online bar to open a panel of everyone currently online. */
    private void pickOnline() {
        // Builds the list from the latest fetch, leaving out the signed-in name in any letter
        // case.
        List<String> names = new ArrayList<>();
        String me = ownName();
        for (String n : onlineNames) {
            if (!n.equalsIgnoreCase(me)) names.add(n);
        }
        if (names.isEmpty()) {
            Toast.makeText(getContext(), "Nobody else is online here right now", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Online now - tap a person")
                .setItems(names.toArray(new String[0]), (d, which) -> tapPerson(names.get(which)))
                .setNegativeButton("Close", null).show();
    }

    /**
     * Refreshes both online collections from the response, then shows the server's count with the
     * names appended.
     */
    private void showOnline(JSONObject data) {
        int count = data.optInt("onlineCount", 0);
        JSONArray names = data.optJSONArray("online");
        onlineLower.clear();
        onlineNames.clear();
        StringBuilder who = new StringBuilder();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                String n = names.optString(i);
                onlineLower.add(n.toLowerCase(Locale.ROOT));
                onlineNames.add(n);
                if (who.length() > 0) who.append(", ");
                who.append(n);
            }
        }
        // The count comes from onlineCount, not from the names array, so a positive count with no
        // names shows just "N online", and a zero count hides the bar even when names exist.
        if (count <= 0) { onlineView.setVisibility(GONE); return; }
        onlineView.setText("\u25cf " + count + " online" + (who.length() > 0 ? ": " + who : ""));
        onlineView.setVisibility(VISIBLE);
    }

    /**
     * Shows only the last pin in the array; with three pins the line ends in "(+2 more)". The
     * array is stored for the dialog even when empty.
     */
    private void showPins(JSONArray pins) {
        pinsData = pins;
        if (pins == null || pins.length() == 0) { pinnedView.setVisibility(GONE); return; }
        JSONObject last = pins.optJSONObject(pins.length() - 1);
        if (last == null) { pinnedView.setVisibility(GONE); return; }
        pinnedView.setText(PIN + " " + last.optString("user") + ": " + last.optString("text")
                + (pins.length() > 1 ? "   (+" + (pins.length() - 1) + " more)" : ""));
        pinnedView.setVisibility(VISIBLE);
    }

    /**
     * Lists the pins from last to first, so the one on the bar comes first; null entries are
     * skipped and items do nothing when tapped.
     */
    private void showPinsDialog() {
        if (pinsData == null || pinsData.length() == 0) return;
        List<String> items = new ArrayList<>();
        for (int i = pinsData.length() - 1; i >= 0; i--) {
            JSONObject p = pinsData.optJSONObject(i);
            if (p == null) continue;
            items.add(p.optString("user") + ": " + p.optString("text"));
        }
        new AlertDialog.Builder(getContext())
                .setTitle(PIN + " Pinned messages")
                .setItems(items.toArray(new String[0]), null)
                .setPositiveButton("OK", null).show();
    }

    // ---------- rendering ----------

    private TextView text(String value, int sp, boolean bold, int color) {
        // Builds a plain TextView with size in sp, color and optional bold, shared by every bubble
        // part.
        TextView t = new TextView(getContext());
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    /**
     * Wraps the whole string in one color span, used for the online dot and the tick marks.
     */
    private static CharSequence colored(String s, int color) {
        SpannableString sp = new SpannableString(s);
        sp.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    /**
     * Builds one message view: name line for others, forwarded note, reply quote, body, reaction
     * chips and a time line with pin, edited and tick marks.
     */
    private View bubble(JSONObject m) {
        long id = m.optLong("id");
        String user = m.optString("user");
        String role = m.optString("role");
        // Ownership is decided by comparing names case-insensitively with the saved username.
        boolean own = user.equalsIgnoreCase(ownName());
        boolean deleted = m.optBoolean("deleted");
        // Text parts are capped at 80% of the screen width; on a 1080 px screen that is 864 px.
        int maxWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);

        LinearLayout bubbleView = new LinearLayout(getContext());
        bubbleView.setOrientation(VERTICAL);
        bubbleView.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(own ? 0xFFDCF8C6 : 0xFFECEFF1);
        bubbleView.setBackground(bg);

        if (!own) {
            // GUEST shows " (guest)", ADMIN shows " · admin", other roles show nothing; the group
            // admin tag can be added to either.
            String tag = "GUEST".equals(role) ? " (guest)" : "ADMIN".equals(role) ? " \u00b7 admin" : "";
            if (m.optBoolean("groupAdmin")) tag += " \u00b7 Group admin";
            SpannableStringBuilder nameLine = new SpannableStringBuilder();
            if (onlineLower.contains(user.toLowerCase(Locale.ROOT))) nameLine.append(colored("● ", GREEN));
            nameLine.append(user + tag);
            TextView name = text("", 14, true, 0xFF00695C);
            name.setText(nameLine);
            name.setMaxWidth(maxWidth);
            // Names with the ADMIN role are not tappable, so they never open the person sheet.
            if (!"ADMIN".equals(role)) name.setOnClickListener(v -> tapPerson(user));
            bubbleView.addView(name);
        }

        String forwarded = m.optString("forwardedFrom");
        if (!deleted && !forwarded.isEmpty()) {
            TextView forwardedLine = text("↪ Forwarded from " + forwarded, 12, false, 0xFF616161);
            forwardedLine.setTypeface(forwardedLine.getTypeface(), Typeface.ITALIC);
            bubbleView.addView(forwardedLine);
        }

        JSONObject reply = m.optJSONObject("reply");
        if (reply != null) {
            // A deleted original is quoted as "message deleted" instead of its text; the quote is
            // cut to two lines.
            String quoted = reply.optBoolean("deleted") ? "message deleted"
                    : reply.optString("text");
            TextView quote = text(reply.optString("user") + ": " + quoted, 13, false, 0xFF424242);
            quote.setBackgroundColor(0x1A000000);
            quote.setPadding(dp(8), dp(4), dp(8), dp(4));
            quote.setMaxWidth(maxWidth);
            quote.setMaxLines(2);
            quote.setEllipsize(TextUtils.TruncateAt.END);
            bubbleView.addView(quote);
        }

        TextView body = text(deleted ? "Message deleted" : m.optString("text"), 16, false,
                deleted ? 0xFF757575 : 0xFF212121);
        if (deleted) body.setTypeface(body.getTypeface(), Typeface.ITALIC);
        body.setMaxWidth(maxWidth);
        bubbleView.addView(body);

        JSONArray reactions = m.optJSONArray("reactions");
        // Reaction chips are hidden on deleted messages; a chip marked "mine" gets a blue tint,
        // and tapping any chip calls react for that emoji.
        if (!deleted && reactions != null && reactions.length() > 0) {
            LinearLayout chips = new LinearLayout(getContext());
            chips.setOrientation(HORIZONTAL);
            for (int i = 0; i < reactions.length(); i++) {
                JSONObject o = reactions.optJSONObject(i);
                if (o == null) continue;
                String emoji = o.optString("emoji");
                TextView chip = text(emoji + " " + o.optInt("count"), 14, false, 0xFF212121);
                chip.setPadding(dp(8), dp(2), dp(8), dp(2));
                GradientDrawable cbg = new GradientDrawable();
                cbg.setCornerRadius(dp(12));
                cbg.setColor(o.optBoolean("mine") ? 0x331976D2 : 0x14000000);
                chip.setBackground(cbg);
                chip.setOnClickListener(v -> react(id, emoji));
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                clp.setMargins(0, dp(4), dp(6), 0);
                chips.addView(chip, clp);
            }
            bubbleView.addView(chips);
        }

        SpannableStringBuilder stamp = new SpannableStringBuilder();
        if (!deleted && m.optBoolean("pinned")) stamp.append(PIN + " ");
        // A missing time reads as 0, which formats as the epoch in the device time zone.
        stamp.append(clock.format(new Date(m.optLong("time"))));
        if (m.optBoolean("edited") && !deleted) stamp.append(" \u00b7 edited");
        if (own && !deleted) {
            int delivered = m.optInt("delivered");
            int read = m.optInt("read");
            stamp.append("  ");
            // One tick means no delivery or read counts yet; two ticks mean at least one of them
            // is above zero, turned blue once read is above zero.
            stamp.append(colored(delivered > 0 || read > 0 ? "✓✓" : "✓",
                    read > 0 ? TICK_READ : TICK_SENT));
        }
        TextView time = text("", 12, false, 0xFF757575);
        time.setText(stamp);
        time.setGravity(Gravity.END);
        bubbleView.addView(time, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = own ? Gravity.END : Gravity.START;
        lp.setMargins(dp(8), dp(3), dp(8), dp(3));
        bubbleView.setLayoutParams(lp);
        // Deleted messages get no long-press menu, so they cannot be copied, pinned or deleted
        // again.
        if (!deleted) {
            bubbleView.setOnLongClickListener(v -> {
                showMenu(m);
                return true;
            });
        }
        return bubbleView;
    }

    // ---------- message menu & actions ----------

    private void showMenu(JSONObject m) {
        // Builds the long-press menu from the message and the saved account: signed-out users see
        // only Copy, editing needs own message within the window, and Delete needs own message,
        // the admin role or room ownership.
        long id = m.optLong("id");
        String user = m.optString("user");
        String body = m.optString("text");
        boolean pinned = m.optBoolean("pinned");
        boolean signed = Account.signedIn(prefs);
        boolean mine = user.equalsIgnoreCase(ownName());
        boolean admin = "ADMIN".equals(prefs.getString("role", ""));
        boolean owner = !roomOwner.isEmpty() && roomOwner.equalsIgnoreCase(ownName());
        // Relies on the device clock; a clock far ahead of the server hides Edit early.
        boolean canEdit = signed && mine
                && System.currentTimeMillis() - m.optLong("time") < EDIT_WINDOW_MS;
        List<String> items = new ArrayList<>();
        if (signed) { items.add("React"); items.add("Reply"); items.add("Forward"); }
        items.add("Copy");
        if (canEdit) items.add("Edit");
        if (signed) items.add(pinned ? "Unpin" : "Pin");
        if (signed && (mine || admin)) items.add("Info");
        if (signed && (mine || admin || owner)) items.add("Delete");
        if (signed && !mine) items.add("Report");
        // Choices are matched by label; Delete is the only label no earlier branch takes, so it
        // reaches the final else.
        new AlertDialog.Builder(getContext()).setItems(items.toArray(new String[0]), (d, which) -> {
            String choice = items.get(which);
            if ("React".equals(choice)) showEmojiPicker(id);
            else if ("Reply".equals(choice)) startReply(id, user, body);
            else if ("Forward".equals(choice)) startForward(id);
            else if ("Copy".equals(choice)) {
                ClipboardManager cm = (ClipboardManager)
                        getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("message", body));
                    Toast.makeText(getContext(), "Copied", Toast.LENGTH_SHORT).show();
                }
            }
            else if ("Edit".equals(choice)) startEdit(id, body);
            else if ("Pin".equals(choice) || "Unpin".equals(choice))
                setPinned(id, "Pin".equals(choice));
            else if ("Report".equals(choice))
                ReportHelper.start(getContext(), prefs, "message", roomId, id, "",
                        "this message from " + user);
            else if ("Info".equals(choice)) showInfo(id);
            else deleteMessage(id);
        }).show();
    }

    /**
     * Shows one row of emoji in a bare dialog; the dialog sits in a one-slot array because the
     * click listeners are made before the dialog exists.
     */
    private void showEmojiPicker(long id) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(dp(8), dp(16), dp(8), dp(16));
        AlertDialog[] dialog = new AlertDialog[1];
        for (String e : EMOJI) {
            TextView t = new TextView(getContext());
            t.setText(e);
            t.setTextSize(28);
            t.setPadding(dp(8), dp(4), dp(8), dp(4));
            t.setOnClickListener(v -> { dialog[0].dismiss(); react(id, e); });
            row.addView(t);
        }
        dialog[0] = new AlertDialog.Builder(getContext()).setView(row).create();
        dialog[0].show();
    }

    /**
     * Sends a reaction for the chosen emoji, checking sign-in first because chip taps reach here
     * without the menu's check.
     */
    private void react(long id, String emoji) {
        if (!Account.signedIn(prefs)) {
            Toast.makeText(getContext(), "Sign in to react", Toast.LENGTH_SHORT).show();
            return;
        }
        String room = roomId;
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        run(() -> {
            Api.Result r = Api.post(host, "/api/chat/react",
                    Api.form("room", room, "id", String.valueOf(id), "emoji", emoji), session);
            // A 401 clears the saved account on the worker, so afterAction's applyAccountState
            // then switches the panel to the viewer bar.
            if (r.code == 401) Account.clear(prefs);
            post(() -> afterAction(r));
        });
    }

    /**
     * Pins or unpins a message, sending the flag as "true" or "false"; the result goes through
     * afterAction like the other actions.
     */
    private void setPinned(long id, boolean pinned) {
        String room = roomId;
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        run(() -> {
            Api.Result r = Api.post(host, "/api/chat/pin",
                    Api.form("room", room, "id", String.valueOf(id), "pinned", String.valueOf(pinned)),
                    session);
            if (r.code == 401) Account.clear(prefs);
            post(() -> afterAction(r));
        });
    }

    /**
     * On success, clears the error and fetches at once instead of waiting for the next tick;
     * otherwise shows the error and rechecks the account state.
     */
    private void afterAction(Api.Result r) {
        if (r.code == 200) {
            errorView.setText("");
            fetch();
        } else {
            errorView.setText(r.error());
            applyAccountState();
        }
    }

    /**
     * Loads the room list on the worker before offering forward targets; the session is read on
     * the worker here.
     */
    private void startForward(long id) {
        String host = prefs.getString("host", "");
        run(() -> {
            Api.Result r = Api.get(host, "/api/chat/rooms", prefs.getString("session", ""));
            post(() -> showForwardDialog(id, r));
        });
    }

    /**
     * Any failed code, missing array or empty list ends in the same toast; null entries give an
     * empty id and title.
     */
    private void showForwardDialog(long id, Api.Result r) {
        JSONArray rooms = r.code == 200 ? r.json().optJSONArray("rooms") : null;
        if (rooms == null || rooms.length() == 0) {
            Toast.makeText(getContext(), "No rooms to forward to", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] ids = new String[rooms.length()];
        String[] titles = new String[rooms.length()];
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject o = rooms.optJSONObject(i);
            ids[i] = o == null ? "" : o.optString("id");
            titles[i] = o == null ? "" : o.optString("title");
        }
        new AlertDialog.Builder(getContext()).setTitle("Forward to...")
                .setItems(titles, (d, which) -> forward(id, ids[which], titles[which]))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Forwards from the room current when the target was picked, then shows a toast with the
     * target's title and refreshes on success.
     */
    private void forward(long id, String toRoom, String title) {
        String from = roomId;
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        run(() -> {
            Api.Result r = Api.post(host, "/api/chat/forward",
                    Api.form("fromRoom", from, "toRoom", toRoom, "id", String.valueOf(id)), session);
            if (r.code == 401) Account.clear(prefs);
            post(() -> {
                if (r.code == 200) {
                    errorView.setText("");
                    Toast.makeText(getContext(), "Forwarded to " + title, Toast.LENGTH_SHORT).show();
                    fetch();
                } else {
                    errorView.setText(r.error());
                    applyAccountState();
                }
            });
        });
    }

    /**
     * Fetches delivered and read lists for one message, giving for example "Delivered to 2: ann,
     * bob", a blank line, then "Read by 0".
     */
    private void showInfo(long id) {
        String room = roomId;
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        run(() -> {
            Api.Result r = Api.get(host, "/api/chat/info?room=" + room + "&id=" + id, session);
            post(() -> {
                if (r.code != 200) { errorView.setText(r.error()); return; }
                JSONObject o = r.json();
                String message = "Delivered to " + o.optInt("deliveredCount") + names(o.optJSONArray("delivered"))
                        + "\n\nRead by " + o.optInt("readCount") + names(o.optJSONArray("read"));
                new AlertDialog.Builder(getContext()).setTitle("Message info").setMessage(message)
                        .setPositiveButton("OK", null).show();
            });
        });
    }

    /**
     * Returns "" for a null or empty array, otherwise ": " followed by the names separated by
     * commas.
     */
    private static String names(JSONArray a) {
        if (a == null || a.length() == 0) return "";
        StringBuilder sb = new StringBuilder(": ");
        for (int i = 0; i < a.length(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(a.optString(i));
        }
        return sb.toString();
    }

    /**
     * Any earlier reply or edit is closed first, so only one mode is active at a time.
     */
    private void startReply(long id, String user, String body) {
        clearBar(true);
        replyToId = id;
        // Bodies over 60 characters keep 59 and add an ellipsis; for example a 100-character body
        // shows as 60 characters.
        String shortText = body.length() > 60 ? body.substring(0, 59) + "\u2026" : body;
        barText.setText("Replying to " + user + ": " + shortText);
        bar.setVisibility(VISIBLE);
        input.requestFocus();
    }

    private void startEdit(long id, String body) {
        clearBar(true);
        // editingId is set before the body is put into the composer, so the text change it causes
        // does not send a typing notification.
        editingId = id;
        barText.setText("Editing your message");
        bar.setVisibility(VISIBLE);
        sendBtn.setText("Save");
        input.setText(body);
        input.setSelection(input.getText().length());
        input.requestFocus();
    }

    /**
     * Closes the reply or edit bar and resets both ids; the composer is emptied only when an edit
     * was open and the caller asks, so a reply draft survives closing the bar.
     */
    private void clearBar(boolean clearInputIfEditing) {
        if (editingId > 0 && clearInputIfEditing) input.setText("");
        replyToId = 0;
        editingId = 0;
        bar.setVisibility(GONE);
        sendBtn.setText("Send");
    }

    /**
     * Asks the server to delete the message in the current room; the refreshed list then shows it
     * as deleted.
     */
    private void deleteMessage(long id) {
        String room = roomId;
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        run(() -> {
            Api.Result r = Api.post(host, "/api/chat/delete",
                    Api.form("room", room, "id", String.valueOf(id)), session);
            if (r.code == 401) Account.clear(prefs);
            post(() -> afterAction(r));
        });
    }

    // ---------- read receipts & typing ----------

    private void sendRead() {
        // A receipt needs a running panel, a room, a signed-in user, receipts enabled and a lastId
        // above the last one sent; for example lastId 120 after sending 120 is skipped.
        if (!running || roomId == null || !Account.signedIn(prefs)
                || !ChatClient.sendReceipts(prefs) || knownLastId <= lastReadSent) return;
        // Recorded before the request, so a failed request is not retried for the same id.
        lastReadSent = knownLastId;
        String room = roomId;
        long upTo = knownLastId;
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        run(() -> {
            Api.Result r = Api.post(host, "/api/chat/read",
                    Api.form("room", room, "upTo", String.valueOf(upTo)), session);
            if (r.code == 401) Account.clear(prefs);
        });
    }

    /**
     * Skipped for a null room, while editing, for an empty composer or for a signed-out user.
     */
    private void maybeTyping() {
        if (roomId == null || editingId > 0 || input.getText().length() == 0
                || !Account.signedIn(prefs)) return;
        long now = System.currentTimeMillis();
        // At most one notification per 3000 ms; typing at 0, 1000 and 3500 ms sends at 0 and 3500.
        if (now - lastTypingSent < TYPING_EVERY_MS) return;
        lastTypingSent = now;
        String room = roomId;
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        run(() -> Api.post(host, "/api/chat/typing", Api.form("room", room), session));
    }

    // ---------- send ----------

    private void send() {
        // Trimmed text is sent; blank input, an unbound panel or a request already in flight do
        // nothing.
        String message = input.getText().toString().trim();
        if (message.isEmpty() || sending || roomId == null) return;
        sending = true;
        // Disabling the button together with the sending flag blocks a second submit until the
        // result is back.
        sendBtn.setEnabled(false);
        errorView.setText("");
        String room = roomId;
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        // Reply and edit ids are copied now, so closing or changing the bar while the request runs
        // does not change what is sent.
        long reply = replyToId;
        long editing = editingId;
        run(() -> {
            Api.Result r;
            if (editing > 0) {
                r = Api.post(host, "/api/chat/edit", Api.form("room", room,
                        "id", String.valueOf(editing), "text", message), session);
            } else {
                r = Api.post(host, "/api/chat/post", Api.form("room", room,
                        "text", message, "reply", String.valueOf(reply)), session);
            }
            if (r.code == 401) Account.clear(prefs);
            post(() -> {
                sending = false;
                sendBtn.setEnabled(true);
                if (r.code == 200) {
                    // Passing false leaves input clearing to the next line, which empties the
                    // composer for both new messages and edits.
                    clearBar(false);
                    input.setText("");
                    fetch();
                } else {
                    // A 401 gets its own sign-in message; applyAccountState then hides the
                    // composer if the account was cleared.
                    errorView.setText(r.code == 401
                            ? "Your sign-in ended. Sign in again." : r.error());
                    applyAccountState();
                }
            });
        });
    }
}
