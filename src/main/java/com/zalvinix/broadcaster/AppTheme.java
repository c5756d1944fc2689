package com.zalvinix.broadcaster;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Applies the in-app light/dark choice. "light"/"dark" force it; anything else
 * follows the system.
 */
final class AppTheme {
    private AppTheme() {}

    static void apply(String theme) {
        int mode;
        if ("dark".equals(theme)) mode = AppCompatDelegate.MODE_NIGHT_YES;
        else if ("light".equals(theme)) mode = AppCompatDelegate.MODE_NIGHT_NO;
        else mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        AppCompatDelegate.setDefaultNightMode(mode);
    }
}
