package com.zalvinix.broadcaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Reports a chat message, a group or a user to the admin: asks why (the same reasons as a wall
 * post report), then sends POST /api/chat/report.
 */
final class ReportHelper {
    private ReportHelper() {}

    /**
     * @param kind "message", "group" or "user"
     * @param messageId the message id for "message", otherwise 0
     * @param username the reported user for "user", otherwise ""
     * @param what how the dialog names the thing reported, e.g. "the group Team"
     */
    static void start(Context ctx, SharedPreferences prefs, String kind, String room, long messageId,
                      String username, String what) {
        String[] reasons = { "Spam", "Harassment or bullying", "Hate or violence",
                "Nudity or sexual content", "Something else" };
        new AlertDialog.Builder(ctx)
                .setTitle("Why are you reporting " + what + "?")
                .setItems(reasons, (d, which) -> {
                    String host = prefs.getString("host", "");
                    String session = prefs.getString("session", "");
                    Handler main = new Handler(Looper.getMainLooper());
                    new Thread(() -> {
                        Api.Result r = Api.post(host, "/api/chat/report",
                                Api.form("kind", kind, "room", room, "id", String.valueOf(messageId),
                                        "username", username, "reason", reasons[which]), session);
                        main.post(() -> Toast.makeText(ctx,
                                r.code == 200 ? "Thanks - the admin will look at it"
                                        : (r.code == 0 ? "Cannot reach the server" : r.error()),
                                Toast.LENGTH_LONG).show());
                    }).start();
                })
                .setNegativeButton("Cancel", null).show();
    }
}
