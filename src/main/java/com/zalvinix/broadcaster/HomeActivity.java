package com.zalvinix.broadcaster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;

/**
 * The launcher: the news slider, missed calls, an entry for every screen, and the theme choice.
 * Other screens come back here with CLEAR_TOP | SINGLE_TOP, so this one instance is reused;
 * what depends on the sign-in and the counts is refreshed each time it comes to the front.
 */
public class HomeActivity extends AppCompatActivity {

    /** How often the missed-call count is re-read while visible (CallMonitor polls every 3 s). */
    private static final long MISSED_MS = 3_000;

    private static final String[] THEMES = {"system", "light", "dark"};
    private static final String[] THEME_LABELS = {"System", "Light", "Dark"};

    private SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The scrolled list; the slider's slot is its first child while there is something to show. */
    private LinearLayout inner;
    private LinearLayout slider;
    /** The session the slider was filled for; a different one refills it. */
    private String sliderSession;
    private TextView missed;
    private View profileEntry, mailEntry;
    private TextView mailCount;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("vstream", MODE_PRIVATE);
        boolean dark = ProfileUi.dark(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(dark ? 0xFF0F1419 : 0xFFE6E9ED);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(dark ? 0xFF182029 : 0xFFFFFFFF);
        header.setPadding(dp(16), dp(14), dp(16), dp(12));
        header.setElevation(dp(2));
        header.addView(ProfileUi.text(this, "Home", 24, true));
        missed = ProfileUi.text(this, "", 15, true);
        missed.setTextColor(0xFFC62828);
        missed.setPadding(0, dp(6), 0, 0);
        missed.setVisibility(View.GONE);
        header.addView(missed);
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(12), dp(12), dp(12), dp(24));

        newSlider();

        inner.addView(entry("Watch live", v -> open(ViewerActivity.class), null, dark));
        inner.addView(entry("Go live", v -> open(MainActivity.class), null, dark));
        inner.addView(entry("Chats", v -> open(ChatListActivity.class), null, dark));
        inner.addView(entry("People", v -> open(PeopleActivity.class), null, dark));
        inner.addView(entry("Notifications", v -> open(NotificationsActivity.class), null, dark));
        inner.addView(entry("Radio", v -> open(RadioActivity.class), null, dark));
        profileEntry = entry("My profile",
                v -> ProfileUi.openProfile(this, prefs.getString("username", "")), null, dark);
        inner.addView(profileEntry);
        mailCount = ProfileUi.text(this, "", 14, true);
        mailEntry = entry("Mail from the super-admin", v -> open(AdminMailActivity.class), mailCount, dark);
        inner.addView(mailEntry);
        inner.addView(entry("Settings", v -> open(SettingsActivity.class), null, dark));

        TextView themeTitle = ProfileUi.text(this, "Theme", 15, true);
        themeTitle.setPadding(dp(4), dp(16), 0, dp(4));
        inner.addView(themeTitle);
        inner.addView(themeChoice());

        scroll.addView(inner);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
        fetchAdminMail();
        handler.removeCallbacks(missedTick);
        handler.postDelayed(missedTick, MISSED_MS);
        EmailVerify.maybePrompt(this);
    }

    @Override protected void onPause() {
        super.onPause();
        handler.removeCallbacks(missedTick);
    }

    private final Runnable missedTick = new Runnable() {
        @Override public void run() {
            showMissed();
            handler.postDelayed(this, MISSED_MS);
        }
    };

    private int dp(int v) {
        return ProfileUi.dp(this, v);
    }

    private void open(Class<? extends Activity> screen) {
        startActivity(new Intent(this, screen));
    }

    /** The sign-in-dependent entries, the cached admin-mail count, missed calls, and the slider. */
    private void refresh() {
        boolean in = Account.signedIn(prefs);
        profileEntry.setVisibility(in ? View.VISIBLE : View.GONE);
        mailEntry.setVisibility(in ? View.VISIBLE : View.GONE);
        int unread = prefs.getInt("adminMailUnread", 0);
        int total = prefs.getInt("adminMailTotal", 0);
        mailCount.setText(unread > 0 ? unread + " unread"
                : total > 0 ? total + (total == 1 ? " message" : " messages") : "");
        mailCount.setVisibility(unread > 0 || total > 0 ? View.VISIBLE : View.GONE);
        showMissed();
        // The feed depends on who is signed in: a change since it was filled refills it.
        if (!prefs.getString("session", "").equals(sliderSession)) {
            if (slider.getParent() != null) ((LinearLayout) slider.getParent()).removeView(slider);
            newSlider();
        }
    }

    /** A fresh slot first in the list, filled by NewsSlider (which removes it when there is nothing to show). */
    private void newSlider() {
        sliderSession = prefs.getString("session", "");
        slider = new LinearLayout(this);
        slider.setOrientation(LinearLayout.VERTICAL);
        slider.setPadding(0, 0, 0, dp(12));
        inner.addView(slider, 0);
        NewsSlider.fill(this, prefs, slider, null); // no feed of posts exists, so no "every" listener
    }

    private void showMissed() {
        int n = CallMonitor.missedCount();
        missed.setText(n == 1 ? "1 missed call" : n + " missed calls");
        missed.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
    }

    /** Reads the super-admin inbox counts into the cache AdminMailActivity also writes. */
    private void fetchAdminMail() {
        final String host = prefs.getString("host", "");
        final String session = prefs.getString("session", "");
        if (host.isEmpty() || session.isEmpty()) return;
        new Thread(() -> {
            Api.Result r = Api.get(host, "/api/chat/adminmail", session);
            if (r.code == 401) Account.clear(prefs);
            if (r.code == 200) {
                JSONArray messages = r.json().optJSONArray("messages");
                prefs.edit().putInt("adminMailUnread", r.json().optInt("unread", 0))
                        .putInt("adminMailTotal", messages == null ? 0 : messages.length()).apply();
            }
            if (r.code != 200 && r.code != 401) return; // unreachable or failed: keep the cached counts
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                refresh();
            });
        }).start();
    }

    /** One tappable entry: a label and, when given, a count on the right. */
    private View entry(String label, View.OnClickListener click, TextView count, boolean dark) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(dark ? 0xFF182029 : 0xFFFFFFFF);
        bg.setCornerRadius(dp(8));
        row.setBackground(bg);
        TextView name = ProfileUi.text(this, label, 17, true);
        name.setOnClickListener(click);
        row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (count != null) {
            count.setTextColor(0xFF1565C0);
            count.setOnClickListener(click);
            row.addView(count);
        }
        row.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8));
        row.setLayoutParams(lp);
        return row;
    }

    /** System / Light / Dark: saved as "theme" (read by VStreamApp at start) and applied at once. */
    private View themeChoice() {
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        String current = prefs.getString("theme", "system");
        int checked = 0;
        for (int i = 0; i < THEMES.length; i++) {
            if (THEMES[i].equals(current)) checked = i;
        }
        for (int i = 0; i < THEMES.length; i++) {
            RadioButton b = new RadioButton(this);
            b.setId(View.generateViewId());
            b.setText(THEME_LABELS[i]);
            b.setTag(THEMES[i]);
            group.addView(b);
            if (i == checked) b.setChecked(true);
        }
        // Wired after the initial check, so building the screen saves and applies nothing.
        group.setOnCheckedChangeListener((g, id) -> {
            View b = g.findViewById(id);
            if (b == null || !(b.getTag() instanceof String)) return;
            String theme = (String) b.getTag();
            prefs.edit().putString("theme", theme).apply();
            AppTheme.apply(theme);
        });
        return group;
    }
}
