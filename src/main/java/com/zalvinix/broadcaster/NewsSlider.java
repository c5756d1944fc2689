/*
 * Fetches the slider feed on a background thread and, back on the UI thread, either removes the
 * target layout from its parent or fills it with a header and a horizontally scrolling row of
 * person cards plus at most one sponsored card. fill is the entry point; build lays out the row,
 * cardBox gives every card the same rounded shape, and personCard and paidCard fill it. A paid
 * card reports a view as soon as it is built, and on tap it posts a click and passes the returned
 * link to open, which only launches http or https addresses.
 */
package com.zalvinix.broadcaster;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The horizontal card row of people suggestions and a sponsored card (either
 * a paid ad or a Google ad), filled from the server's slider feed.
 */
final class NewsSlider {
    /**
     * Receives the feed's "every" value, 20 when the response lacks it; it is called only when the
     * response was 200 and gave a JSON object.
     */
    interface EveryListener {
        void every(int fullSizeEvery);
    }

    /**
     * Holds only static methods, so no instance is ever made.
     */
    private NewsSlider() {}

    /**
     * Returns at once: host and session are captured here, the request runs on a new thread, and
     * all view work is posted back to the UI thread.
     */
    static void fill(Activity activity, SharedPreferences prefs, LinearLayout into, EveryListener onEvery) {
        final String host = prefs.getString("host", "");
        final String session = prefs.getString("session", "");
        new Thread(() -> {
            Api.Result r = Api.get(host, "/api/feed/slider", session);
            activity.runOnUiThread(() -> {
                // The request may finish after the screen is closed; touching views of a finishing
                // or destroyed activity is skipped.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Any status other than 200 leaves d null, which takes the removal branch below.
                JSONObject d = r.code == 200 ? r.json() : null;
                if (d != null && onEvery != null) {
                    onEvery.every(d.optInt("every", 20));
                }
                JSONArray people = d == null ? null : d.optJSONArray("people");
                JSONObject ad = d == null ? null : d.optJSONObject("ad");
                int peopleCount = people == null ? 0 : people.length();
                boolean hasSponsor = ad != null;
                // For example, an enabled feed with an empty people array and no ad object still
                // removes the slot, as does a disabled or missing feed.
                if (d == null || !d.optBoolean("enabled") || (peopleCount == 0 && !hasSponsor)) {
                    // Nothing to show: remove the slot entirely.
                    ViewGroup parent = (ViewGroup) into.getParent();
                    if (parent != null) parent.removeView(into);
                    return;
                }
                // Only reached with at least one person or an ad, so the header label is never
                // empty.
                build(activity, prefs, host, into, people, ad);
            });
        }).start();
    }

    /**
     * The header names the parts present: two people and an ad give "People you may know ·
     * Sponsored", an ad alone gives "Sponsored".
     */
    private static void build(Activity activity, SharedPreferences prefs, String host,
                              LinearLayout into, JSONArray people, JSONObject ad) {
        boolean dark = ProfileUi.dark(activity);
        int peopleCount = people == null ? 0 : people.length();

        StringBuilder label = new StringBuilder();
        if (peopleCount > 0) label.append("People you may know");
        if (ad != null) {
            if (label.length() > 0) label.append("  \u00b7  ");
            label.append("Sponsored");
        }
        TextView header = ProfileUi.text(activity, label.toString(), 13, true);
        header.setAlpha(0.75f);
        header.setPadding(ProfileUi.dp(activity, 2), 0, 0, ProfileUi.dp(activity, 6));
        into.addView(header);

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(row);

        // The sponsored card goes in after at most two person cards.
        int sponsorSlot = Math.min(2, peopleCount);
        // The loop runs peopleCount + 1 times so the ad can land after the last person: with 1
        // person the ad is added on the extra pass i == 1, with 5 people it sits between the
        // second and third, and with 0 people it is the only card.
        for (int i = 0; i <= peopleCount; i++) {
            if (i == sponsorSlot && ad != null) {
                View adCard = "paid".equals(ad.optString("type"))
                        ? paidCard(activity, prefs, host, ad, dark)
                        : GoogleAdCard.make(activity, ad.optString("unitId"), dark);
                // A null card is skipped, leaving the row with person cards only.
                if (adCard != null) row.addView(adCard);
            }
            if (i < peopleCount) {
                JSONObject person = people.optJSONObject(i);
                // Null entries in the people array are skipped without leaving a gap.
                if (person != null) row.addView(personCard(activity, host, person, dark));
            }
        }
        into.addView(scroll);
    }

    /** The rounded card container every item in the row uses. */
    private static LinearLayout cardBox(Activity activity, int widthDp, boolean dark) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = ProfileUi.dp(activity, 10);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(ProfileUi.dp(activity, 12));
        bg.setColor(dark ? 0xFF2B2B2B : 0xFFF1F3F4);
        card.setBackground(bg);
        // MATCH_PARENT height stretches every card to the row's height, and the 8dp right margin
        // spaces the cards apart.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ProfileUi.dp(activity, widthDp), LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, ProfileUi.dp(activity, 8), 0);
        card.setLayoutParams(lp);
        card.setClickable(true);
        return card;
    }

    /**
     * Builds a 118dp card; tapping it opens the profile of the person's username.
     */
    private static View personCard(Activity activity, String host, JSONObject p, boolean dark) {
        LinearLayout card = cardBox(activity, 118, dark);
        ImageView avatar = ProfileUi.roundImage(activity, 72, true);
        String username = p.optString("username");
        ImageLoader.load(avatar, host, username, true);
        card.addView(avatar);

        String stage = p.optString("stageName");
        String full = ProfileUi.fullName(p);
        // The name falls back from stage name to full name to username, so a person with neither a
        // stage name nor a full name shows the username.
        TextView name = ProfileUi.text(activity, !stage.isEmpty() ? stage : !full.isEmpty() ? full : username, 13, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, ProfileUi.dp(activity, 6), 0, 0);
        card.addView(name);

        String country = p.optString("country");
        // Without a country the subtitle shows the handle, e.g. "@alex".
        TextView sub = ProfileUi.text(activity, country.isEmpty() ? "@" + username : country, 11, false);
        sub.setGravity(Gravity.CENTER);
        sub.setMaxLines(1);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setAlpha(0.7f);
        card.addView(sub);

        card.setOnClickListener(v -> ProfileUi.openProfile(activity, username));
        return card;
    }

    /**
     * Builds a 220dp card, wider than a person card, left-aligned, with badge, image, headline and
     * an optional body line.
     */
    private static View paidCard(Activity activity, SharedPreferences prefs, String host, JSONObject ad, boolean dark) {
        LinearLayout card = cardBox(activity, 220, dark);
        card.setGravity(Gravity.START);

        TextView badge = ProfileUi.text(activity, "Sponsored \u00b7 " + ad.optString("advertiser"), 11, true);
        badge.setTextColor(0xFFEF6C00);
        badge.setMaxLines(1);
        badge.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(badge);

        ImageView img = new ImageView(activity);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ProfileUi.dp(activity, 100));
        ilp.setMargins(0, ProfileUi.dp(activity, 4), 0, ProfileUi.dp(activity, 4));
        img.setLayoutParams(ilp);
        // optLong gives 0 for a missing id, so such an ad is reported with id "0" in both the view
        // and the click requests.
        final String adId = String.valueOf(ad.optLong("id"));
        ImageLoader.loadPath(img, host, ad.optString("imageUrl"), "ad|" + adId);
        card.addView(img);

        TextView headline = ProfileUi.text(activity, ad.optString("headline"), 14, true);
        headline.setMaxLines(2);
        headline.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(headline);

        String text = ad.optString("text");
        // An empty body is left out rather than shown as a blank line.
        if (!text.isEmpty()) {
            TextView body = ProfileUi.text(activity, text, 12, false);
            body.setMaxLines(2);
            body.setEllipsize(TextUtils.TruncateAt.END);
            body.setAlpha(0.8f);
            card.addView(body);
        }

        // The session is read again here and the same value is used for the view report and every
        // later click report.
        final String session = prefs.getString("session", "");

        // Report the ad view as soon as the card is built.
        new Thread(() -> Api.post(host, "/api/feed/ad/view",
                Api.form("id", adId), session)).start();

        // Each tap starts its own thread and posts its own click report before any link is known.
        card.setOnClickListener(v -> new Thread(() -> {
            Api.Result r = Api.post(host, "/api/feed/ad/click",
                    Api.form("id", adId), session);
            // Any status other than 200 yields an empty link, which open then ignores.
            String link = r.code == 200 ? r.json().optString("link") : "";
            activity.runOnUiThread(() -> open(activity, link));
        }).start());
        return card;
    }

    private static void open(Activity activity, String link) {
        // Locale.ROOT keeps the lowercase check the same whatever the device language.
        String lower = link == null ? "" : link.toLowerCase(Locale.ROOT);
        // Also skipped once the activity is finishing, since the click request may return after
        // the screen closes.
        if (activity.isFinishing() || !(lower.startsWith("https://") || lower.startsWith("http://"))) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No browser found to open this link", Toast.LENGTH_SHORT).show();
        }
    }
}
