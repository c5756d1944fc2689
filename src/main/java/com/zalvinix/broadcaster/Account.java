package com.zalvinix.broadcaster;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Binds a saved account response to local state. The JSON is read defensively
 * with optString / optJSONObject rather than typed models.
 */
final class Account {
    private Account() {}

    static boolean signedIn(SharedPreferences prefs) {
        return !prefs.getString("session", "").isEmpty();
    }

    /**
     * Store the account info; overwrite the RTMP key only while {@code claim} is
     * present (a key allotted to the user). When the claim is absent we clear it —
     * but ONLY a key we previously set (keyManaged), never a manually-entered one.
     */
    static void apply(SharedPreferences prefs, JSONObject me, String newSession) {
        SharedPreferences.Editor e = prefs.edit();
        if (newSession != null && !newSession.isEmpty()) e.putString("session", newSession);
        e.putString("username", me.optString("username", ""));
        e.putString("role", me.optString("role", ""));

        // Key claim: either nested under me.claim or exposed at top level.
        String streamKey = "";
        String channelId = "";
        int hoursLeft = -1;
        boolean warning = false;
        JSONObject claim = me.optJSONObject("claim");
        if (claim != null) {
            streamKey = claim.optString("streamKey", "");
            channelId = claim.optString("channelId", "");
            hoursLeft = claim.optInt("hoursLeft", -1);
            warning = claim.optBoolean("warning", false);
        } else if (me.has("streamKey")) {
            streamKey = me.optString("streamKey", "");
            channelId = me.optString("channelId", "");
        }

        if (!streamKey.isEmpty()) {
            // An allotted key — overwrite the stream key.
            e.putString("key", streamKey).putBoolean("keyManaged", true)
                    .putString("claimChannel", channelId).putInt("hoursLeft", hoursLeft)
                    .putBoolean("warning", warning);
        } else {
            // No active claim. A manually-entered key is left untouched; only the
            // managed key is cleared.
            if (prefs.getBoolean("keyManaged", false)) e.remove("key");
            e.putBoolean("keyManaged", false).remove("claimChannel").remove("hoursLeft")
                    .remove("warning");
        }

        // Optional notice text from the account response.
        String notice = me.optString("notice", "");
        if (notice.isEmpty()) e.remove("notice"); else e.putString("notice", notice);
        e.apply();
    }

    /** Sign out: drop the session and any managed key. */
    static void clear(SharedPreferences prefs) {
        SharedPreferences.Editor e = prefs.edit();
        if (prefs.getBoolean("keyManaged", false)) e.remove("key");
        e.remove("session").remove("username").remove("role").remove("claimChannel")
                .remove("hoursLeft").remove("warning").remove("notice")
                .putBoolean("keyManaged", false);
        e.apply();
    }
}
