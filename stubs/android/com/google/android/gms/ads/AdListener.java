/* Stand-in for the Google Mobile Ads SDK, which no registry here serves, and an ad network this machine cannot reach. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) { }
}
