/*
 * Builds a rounded card for a scrolling feed holding an orange "Ad" label and an AdMob
 * medium-rectangle banner for the given unit id. It returns null when there is no unit id or when
 * starting the load throws. If the ad fails to load later, the listener removes the card from
 * whatever parent it was added to by then.
 */
package com.zalvinix.broadcaster;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/** A Google AdMob card for a scrolling feed; the ad unit id is passed in. */
final class GoogleAdCard {
    private GoogleAdCard() {}

    static View make(Activity a, String unitId, boolean dark) {
        // Null tells the caller to insert nothing.
        if (unitId == null || unitId.isEmpty()) return null;
        final android.widget.LinearLayout wrap = new android.widget.LinearLayout(a);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        int p = ProfileUi.dp(a, 8);
        wrap.setPadding(p, p, p, p);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(ProfileUi.dp(a, 12));
        // The card background follows the dark flag so it fits either theme.
        bg.setColor(dark ? 0xFF2B2B2B : 0xFFF1F3F4);
        wrap.setBackground(bg);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // A right margin only, which separates this card from the view after it.
        lp.setMargins(0, 0, ProfileUi.dp(a, 8), 0);
        wrap.setLayoutParams(lp);

        TextView lbl = ProfileUi.text(a, "Ad", 11, true);
        lbl.setTextColor(0xFFEF6C00);
        wrap.addView(lbl);

        AdView ad = new AdView(a);
        ad.setAdSize(AdSize.MEDIUM_RECTANGLE);
        ad.setAdUnitId(unitId);
        ad.setAdListener(new AdListener() {
            // Runs asynchronously, possibly after the card was added or before; the parent check
            // covers a card that is not attached yet.
            @Override public void onAdFailedToLoad(LoadAdError e) {
                // no ad: remove the empty card
                ViewGroup parent = (ViewGroup) wrap.getParent();
                if (parent != null) parent.removeView(wrap);
            }
        });
        // 300 x 250 dp, the size of the medium rectangle format.
        wrap.addView(ad, new android.widget.LinearLayout.LayoutParams(
                ProfileUi.dp(a, 300), ProfileUi.dp(a, 250)));
        try {
            ad.loadAd(new AdRequest.Builder().build());
        } catch (RuntimeException e) {
            // If loadAd throws, the half-built card is dropped and the caller gets null, as with a
            // missing unit id.
            return null;
        }
        return wrap;
    }
}
