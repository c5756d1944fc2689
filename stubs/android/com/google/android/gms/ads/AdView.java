/* Stand-in for the Google Mobile Ads SDK, which no registry here serves, and an ad network this machine cannot reach.
 * A plain view: loadAd reports onAdFailedToLoad on the main thread, as no ad can be fetched here. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) { }

    public void setAdUnitId(String unitId) { }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError());
        });
    }
}
