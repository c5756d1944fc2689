package com.zalvinix.broadcaster;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

/**
 * Process-wide setup for the app.
 */
public class VStreamApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // the radio bar tracks every activity
        registerActivityLifecycleCallbacks(new MiniRadioBar());
        // apply the saved theme before any screen draws
        AppTheme.apply(getSharedPreferences("vstream", MODE_PRIVATE)
                .getString("theme", "system"));
        CallMonitor.install(this);
        // initialise the ad SDK off the main thread
        new Thread(() -> { try { MobileAds.initialize(this); } catch (RuntimeException ignored) { } }).start();
    }
}
