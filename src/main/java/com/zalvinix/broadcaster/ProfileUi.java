package com.zalvinix.broadcaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small view helpers shared by the code-built screens, and the profile card and friends list of
 * a profile page. Profile fields read: username, stageName, firstName, lastName, country,
 * color, friends.
 */
final class ProfileUi {
    private ProfileUi() {}

    /** dp to pixels, rounded to the nearest pixel. */
    static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** A TextView in the theme's text colour; size in sp. */
    static TextView text(Context c, String s, int sp, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        return t;
    }

    /** True when the screen is in night mode (system or the in-app theme choice). */
    static boolean dark(Context c) {
        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * An empty square image view of sizeDp with a neutral backdrop that shows until the image
     * lands: a circle for an avatar, a rounded square for a profile picture. The image is cropped
     * to that shape.
     */
    static ImageView roundImage(Context c, int sizeDp, boolean avatar) {
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable bg = new GradientDrawable();
        if (avatar) bg.setShape(GradientDrawable.OVAL);
        else bg.setCornerRadius(dp(c, 12));
        bg.setColor(dark(c) ? 0xFF3A4654 : 0xFFC5CDD6);
        iv.setBackground(bg);
        iv.setClipToOutline(true);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return iv;
    }

    /** "firstName lastName", either part may be missing; "" when both are. */
    static String fullName(JSONObject p) {
        return (p.optString("firstName").trim() + " " + p.optString("lastName").trim()).trim();
    }

    static void openProfile(Activity a, String user) {
        Intent i = new Intent(a, PersonProfileActivity.class);
        i.putExtra(PersonProfileActivity.EXTRA_USER, user);
        a.startActivity(i);
    }

    /**
     * The head of a profile page: the profile picture on the profile's colour, then the name
     * (stage name, else full name, else username) and a line with the full name when the stage
     * name took the heading, the @username and the country.
     */
    static View card(Activity a, String host, JSONObject p) {
        String user = p.optString("username");
        String stage = p.optString("stageName");
        String full = fullName(p);
        String country = p.optString("country");

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(a, 16), dp(a, 20), dp(a, 16), dp(a, 16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(PeopleActivity.colorFor(p));
        bg.setCornerRadius(dp(a, 12));
        card.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(a, 8), 0, dp(a, 8));
        card.setLayoutParams(lp);

        ImageView pic = roundImage(a, 120, false);
        ImageLoader.load(pic, host, user, false);
        card.addView(pic);

        TextView name = text(a, !stage.isEmpty() ? stage : (!full.isEmpty() ? full : user), 22, true);
        name.setTextColor(0xFFFFFFFF);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(a, 10), 0, 0);
        card.addView(name);

        StringBuilder sub = new StringBuilder();
        if (!stage.isEmpty() && !full.isEmpty()) sub.append(full).append("  ·  ");
        sub.append("@").append(user);
        if (!country.isEmpty()) sub.append("  ·  ").append(country);
        TextView line = text(a, sub.toString(), 14, false);
        line.setTextColor(0xE6FFFFFF);
        line.setGravity(Gravity.CENTER);
        line.setPadding(0, dp(a, 4), 0, 0);
        card.addView(line);
        return card;
    }

    /**
     * Adds the profile's friends under a "Friends (n)" heading, one tappable row per friend that
     * opens their profile. "friends" entries may be usernames or objects with username (and
     * stageName / firstName / lastName). Nothing is added when the profile has no "friends".
     */
    static void friends(Activity a, String host, LinearLayout into, JSONObject p) {
        JSONArray list = p.optJSONArray("friends");
        if (list == null) return;
        TextView head = text(a, "Friends (" + list.length() + ")", 18, true);
        head.setPadding(0, dp(a, 16), 0, dp(a, 4));
        into.addView(head);
        if (list.length() == 0) {
            TextView t = text(a, "No friends yet.", 14, false);
            t.setAlpha(0.7f);
            into.addView(t);
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.optJSONObject(i);
            String user = f != null ? f.optString("username") : list.optString(i);
            if (user.isEmpty()) continue;
            String stage = f != null ? f.optString("stageName") : "";
            String full = f != null ? fullName(f) : "";
            String shown = !stage.isEmpty() ? stage : (!full.isEmpty() ? full : user);

            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(a, 6), 0, dp(a, 6));
            ImageView av = roundImage(a, 36, true);
            ImageLoader.load(av, host, user, true);
            row.addView(av);
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(dp(a, 10), 0, 0, 0);
            col.addView(text(a, shown, 15, true));
            if (!shown.equals(user)) {
                TextView at = text(a, "@" + user, 12, false);
                at.setAlpha(0.7f);
                col.addView(at);
            }
            row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            android.util.TypedValue tv = new android.util.TypedValue();
            if (a.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true))
                row.setBackgroundResource(tv.resourceId);
            row.setOnClickListener(v -> openProfile(a, user));
            into.addView(row);
        }
    }
}
