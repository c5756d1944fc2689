/*
 * Shows a searchable list of member cards fetched from the server. Each card has call and chat
 * buttons, and tapping the card opens the person's profile. onCreate builds the header, the search
 * field and an empty list once. onStart and each debounced edit of the search field run load,
 * which sends the trimmed query on one background thread and rebuilds the list on the UI thread. A
 * request counter lets only the newest response touch the views, and onDestroy cancels any pending
 * search and stops the executor.
 */
package com.zalvinix.broadcaster;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * People — a searchable list of members: name (stage name when set), username and
 * country, with buttons to call them or chat privately. Tapping a person opens their profile.
 */
public class PeopleActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private EditText search;
    private LinearLayout list;
    private TextView status;

    /**
     * Incremented by every load call. A response is applied only while its captured number still
     * equals this, so an older request that finishes after a newer one is discarded.
     */
    private int requestNo = 0;
    /**
     * Main-looper handler used for the search debounce, so doSearch runs on the UI thread where
     * load can read the EditText and the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread sends the requests one at a time, in the order load queues them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept as one Runnable instance so that removeCallbacks can find and cancel the earlier
     * posting.
     */
    private final Runnable doSearch = this::load;

    /** Card colour: the profile's own colour when set, otherwise one derived from the username. */
    static int colorFor(JSONObject p) {
        // A null profile counts as an empty string, so neither lookup throws for it.
        String c = p == null ? "" : p.optString("color");
        // Only an exact #RRGGBB value is used, since matches tests the whole string, and the alpha
        // byte is forced to opaque: "#1a2b3c" gives 0xFF1A2B3C. Values such as "#abc", "red" or ""
        // fall through to the username hue.
        if (c.matches("#[0-9a-fA-F]{6}")) return 0xFF000000 | Integer.parseInt(c.substring(1), 16);
        return colorFor(p == null ? "" : p.optString("username"));
    }

    /**
     * Turns a username into a stable hue, so a person without a valid colour gets the same card
     * colour every time.
     */
    static int colorFor(String username) {
        int hue;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // Lowercasing with Locale.ROOT makes "Alice" and "alice" hash identically, whatever
            // the device language.
            byte[] d = md.digest((username == null ? "" : username.toLowerCase(Locale.ROOT)).getBytes("UTF-8"));
            // The first two digest bytes form a number from 0 to 65535, which is reduced modulo
            // 360. Bytes 0x01 and 0x2C give 300, so the hue is 300.
            hue = (((d[0] & 0xff) << 8) | (d[1] & 0xff)) % 360;
        } catch (Exception e) { hue = 210; }
        // Saturation and value are fixed at 0.50 and 0.48, so only the hue differs between people.
        // If the digest throws, the hue falls back to 210.
        return Color.HSVToColor(new float[]{hue, 0.50f, 0.48f});
    }

    private boolean isDark() { return ProfileUi.dark(this); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These preferences are handed to Account, CallStarter and PersonActions, and load reads
        // host and session from them.
        prefs = getSharedPreferences("vstream", MODE_PRIVATE);
        // The theme is read once here. Views built in onCreate keep these colours until the
        // activity is recreated.
        boolean dark = isDark();
        int ink = dark ? 0xFFE6EBF0 : 0xFF1B1F23;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(dark ? 0xFF0F1419 : 0xFFE6E9ED);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(dark ? 0xFF182029 : 0xFFFFFFFF);
        header.setPadding(dp(12), dp(6), dp(12), dp(10));
        header.setElevation(dp(2));

        TextView back = new TextView(this);
        back.setText("‹  Back");
        back.setTextSize(15f);
        back.setTextColor(dark ? 0xFF9FB0C0 : 0xFF5F6E7D);
        back.setPadding(dp(4), dp(8), dp(12), dp(4));
        back.setOnClickListener(v -> finish());
        LinearLayout backRow = new LinearLayout(this); backRow.addView(back);
        header.addView(backRow);

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("People");
        title.setTextSize(24f);
        title.setTextColor(ink);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setPadding(dp(4), 0, dp(12), 0);
        titleRow.addView(title);

        search = new EditText(this);
        search.setHint("🔍  Name, stage name or country");
        search.setSingleLine(true);
        search.setTextSize(15f);
        search.setTextColor(ink);
        search.setHintTextColor(dark ? 0xFF7D8B99 : 0xFF8A96A3);
        search.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable sbg = new GradientDrawable();
        sbg.setColor(dark ? 0xFF223040 : 0xFFF0F2F5);
        sbg.setCornerRadius(dp(20));
        search.setBackground(sbg);
        // Zero width with weight 1 lets the search field take all the width left beside the title.
        titleRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(titleRow);
        root.addView(header);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Every edit cancels the pending search and schedules a new one. Typing "abc"
                // quickly therefore triggers a single load, 400 ms after the "c".
                handler.removeCallbacks(doSearch);
                handler.postDelayed(doSearch, 400);   // debounce while typing
            }
        });

        ScrollView scroll = new ScrollView(this);
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(8), dp(8), dp(8), dp(24));
        // This one line serves as the loading, signed-out, error and empty-result message above
        // the cards.
        status = ProfileUi.text(this, "Loading...", 14, false);
        status.setPadding(dp(6), dp(4), dp(6), dp(4));
        inner.addView(status);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        inner.addView(list);
        scroll.addView(inner);
        // Zero height with weight 1 makes the scroll area fill everything below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
    }

    /**
     * Builds a 36 dp round button with a translucent white fill over the card colour. The
     * description gives screen readers a label for the emoji, and the right margin spaces adjacent
     * buttons.
     */
    private TextView iconButton(String emoji, String desc, Runnable action) {
        TextView b = new TextView(this);
        b.setText(emoji);
        b.setTextSize(16f);
        b.setGravity(Gravity.CENTER);
        b.setContentDescription(desc);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x33FFFFFF);
        b.setBackground(bg);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(36), dp(36));
        lp.setMargins(0, 0, dp(10), 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * host is passed through only for the avatar image. All text comes from the profile object.
     */
    private View personCard(String host, JSONObject p) {
        String user = p.optString("username");
        String stage = p.optString("stageName");
        String full = ProfileUi.fullName(p);
        String country = p.optString("country");

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(12), dp(14), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(colorFor(p));
        bg.setCornerRadius(dp(6));
        card.setBackground(bg);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        TextView name = new TextView(this);
        // The heading prefers the stage name, then the full name, then the username. A profile
        // with no stage name and no full name shows just its username.
        String head = !stage.isEmpty() ? stage : (!full.isEmpty() ? full : user);
        name.setText(head);
        name.setTextSize(18f);
        name.setTextColor(0xFFFFFFFF);
        name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        col.addView(name);

        TextView sub = new TextView(this);
        StringBuilder subText = new StringBuilder();
        // The full name is repeated on the second line only when the heading shows a stage name.
        // With stage "Nova", full name "A B" and country "Peru" the line reads "A B  ·  @user  ·
        // Peru". Without a stage name it reads "@user  ·  Peru".
        if (!stage.isEmpty() && !full.isEmpty()) subText.append(full).append("  ·  ");
        subText.append("@").append(user);
        if (!country.isEmpty()) subText.append("  ·  ").append(country);
        sub.setText(subText.toString());
        sub.setTextSize(14f);
        sub.setTextColor(0xE6FFFFFF);
        sub.setSingleLine(true);
        sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
        sub.setPadding(0, dp(4), 0, 0);
        col.addView(sub);

        // Call and private-chat buttons for this person.
        LinearLayout icons = new LinearLayout(this);
        icons.setOrientation(LinearLayout.HORIZONTAL);
        icons.setPadding(0, dp(6), 0, 0);
        // Voice and video buttons appear only while calling is enabled. The chat button is always
        // added.
        if (CallStarter.enabled(prefs)) {
            icons.addView(iconButton("📞", "Voice call " + user,
                    () -> CallStarter.callPerson(this, prefs, user, false, null)));
            icons.addView(iconButton("🎥", "Video call " + user,
                    () -> CallStarter.callPerson(this, prefs, user, true, null)));
        }
        icons.addView(iconButton("💬", "Private chat with " + user,
                () -> PersonActions.privateChat(this, prefs, user)));
        col.addView(icons);
        card.addView(col, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout box = new FrameLayout(this);
        ImageView av = new ImageView(this);
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x33FFFFFF);
        circle.setStroke(dp(2), 0x66FFFFFF);
        av.setBackground(circle);
        // Clipping to the outline of the oval background crops the avatar to a circle.
        av.setClipToOutline(true);
        ImageLoader.load(av, host, user, true);
        // The 48 dp avatar sits centred in a 54 dp box, with an 8 dp gap from the text column.
        box.addView(av, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(54), dp(54));
        blp.setMargins(dp(8), 0, 0, 0);
        card.addView(box, blp);

        // Taps on the icon buttons are handled by the buttons themselves. A tap anywhere else on
        // the card opens the profile.
        card.setOnClickListener(v -> ProfileUi.openProfile(this, user));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8));
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * The list reloads each time the screen becomes visible again, for example after returning
     * from a profile, and uses whatever text is in the search field.
     */
    @Override protected void onStart() { super.onStart(); load(); }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Without this, a debounced search could fire after destruction and queue work on an
        // executor that has been shut down.
        handler.removeCallbacks(doSearch);
        // Interrupts any running request. Results already posted to the UI thread are dropped by
        // the lifecycle check in load.
        executor.shutdownNow();
    }

    private int dp(int dp) { return ProfileUi.dp(this, dp); }

    private void load() {
        // When signed out, no request is sent and cards already shown stay in place.
        if (!Account.signedIn(prefs)) { status.setText("Sign in to see people."); return; }
        String host = prefs.getString("host", ""), session = prefs.getString("session", "");
        String q = search.getText().toString().trim();
        // The number is taken on the UI thread before the request is queued, which is why the
        // comparison in the callback is reliable.
        int thisRequest = ++requestNo;
        executor.execute(() -> {
            Api.Result r = Api.get(host, "/api/profiles/people?" + Api.form("q", q), session);
            runOnUiThread(() -> {
                // Drops the result if the screen has closed or a newer search was started while
                // this one was in flight.
                if (isFinishing() || isDestroyed() || thisRequest != requestNo) return;
                // The list is cleared before both the error and the success paths, so old cards
                // never sit beside an error message.
                list.removeAllViews();
                if (r.code != 200) {
                    status.setVisibility(View.VISIBLE);
                    // Code 0 is the code path for no response at all. Any other failure shows the
                    // server's error text.
                    status.setText(r.code == 0 ? "Cannot reach the server" : r.error());
                    return;
                }
                JSONArray people = r.json().optJSONArray("people");
                int n = people == null ? 0 : people.length();
                // The empty message is set even when results exist, but it stays hidden unless the
                // list is empty. It depends on whether the query was blank.
                status.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
                status.setText(q.isEmpty() ? "Nobody else here yet." : "Nobody matches \"" + q + "\".");
                for (int i = 0; i < n; i++) {
                    JSONObject p = people.optJSONObject(i);
                    // Null entries in the array are skipped rather than turned into cards.
                    if (p != null) list.addView(personCard(host, p));
                }
            });
        });
    }
}
