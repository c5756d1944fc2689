/* Stand-in for the Google Mobile Ads SDK, which no registry here serves, and an ad network this machine cannot reach. */
package com.google.android.gms.ads;

public final class AdSize {
    /** 300 x 250 dp. */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() { }
}
