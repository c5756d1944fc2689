/* Stand-in for the Google Mobile Ads SDK, which no registry here serves, and an ad network this machine cannot reach. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() { }

    /** Nothing to set up: there is no ad network. */
    public static void initialize(Context context) { }
}
