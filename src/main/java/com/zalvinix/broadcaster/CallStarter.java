/*
 * Starts calls and adds people to running calls by posting to the server's call endpoints on a
 * background thread, then reports back on the UI thread. callPeople posts /api/calls/start for one
 * name at a time until one succeeds, skipping people whose failure aboutThatPerson judges
 * personal, then adds the remaining names to that call in one /api/calls/add request. addPeople
 * sends that add request directly for a call already running. collectNotRung and shortReason turn
 * server skips and errors into short "name (reason)" labels, and finishCall and toast touch the
 * Activity only while it is neither finishing nor destroyed.
 */
package com.zalvinix.broadcaster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts calls and adds people to running calls.
 */
final class CallStarter {

    private CallStarter() {}

    static boolean enabled(SharedPreferences prefs) {
        // Calls are offered only when CallMonitor has been installed, its last feature check
        // reported calls, and a user is signed in.
        return CallMonitor.callsEnabled() && Account.signedIn(prefs);
    }

    /** Most people in one call, fewer for video. */
    static int maxPeople(boolean video) {
        // The cap is 6 people for video and 8 for voice; this method only reports the number and
        // enforces nothing itself.
        return video ? 6 : 8;
    }

    /** Ring one person. */
    static void callPerson(Activity activity, SharedPreferences prefs,
            String username, boolean video, String groupId) {
        // Wrapping the one name in a one-element list makes usernames.size() equal 1 in
        // callPeople, so no failure is skipped as personal.
        callPeople(activity, prefs, Collections.singletonList(username),
                video, groupId);
    }

    /**
     * Starts a call with the first person who can be rung, then adds the rest
     * to that call. People who could not be rung are named to the caller.
     */
    static void callPeople(Activity activity, SharedPreferences prefs,
            List<String> usernames, boolean video, String groupId) {
        // A null or empty list returns before any toast or request.
        if (usernames == null || usernames.isEmpty()) {
            return;
        }
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        // The toast is shown on the calling thread before the worker starts, so callPeople is
        // expected to run on the UI thread.
        Toast.makeText(activity,
                usernames.size() == 1
                        ? "Calling " + usernames.get(0) + "..."
                        : "Calling " + usernames.size() + " people...",
                Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            List<String> notRung = new ArrayList<>();
            String callId = null;
            int i = 0;
            // Example: for [a, b, c], if a fails with a personal 404 and b gets 200, i ends at 2,
            // only c goes to /api/calls/add, and a is listed in notRung.
            while (i < usernames.size()) {
                String name = usernames.get(i);
                String body = groupId == null || groupId.isEmpty()
                        ? Api.form("to", name, "video", String.valueOf(video))
                        : Api.form("to", name, "video", String.valueOf(video),
                                "room", groupId);
                Api.Result r = Api.post(host, "/api/calls/start", body, session);
                // A 401 clears the stored account and then falls through; 401 is not one of
                // aboutThatPerson's codes, so the loop stops with the server's error.
                if (r.code == 401) {
                    Account.clear(prefs);
                }
                if (r.code == 200) {
                    JSONObject call = r.json().optJSONObject("call");
                    // A 200 reply without a "call" object leaves callId empty, which later skips
                    // both the call screen and the add request.
                    callId = call == null ? "" : call.optString("id");
                    i++;
                    break;
                }
                //Only a failure about this person is skipped; any other
                //failure stops the attempt.
                if (usernames.size() > 1 && aboutThatPerson(r)) {
                    notRung.add(name + " (" + shortReason(r.error()) + ")");
                    i++;
                    continue;
                }
                // A code of 0 is treated as the server being unreachable.
                activity.runOnUiThread(() -> toast(activity,
                        r.code == 0 ? "Cannot reach the server"
                                : r.error()));
                return;
            }
            // callId is still null only when every name was skipped, because any other failure has
            // already returned.
            if (callId == null) {
                String message = "Nobody could be rung: " + join(notRung);
                activity.runOnUiThread(() -> toast(activity, message));
                return;
            }
            String startedId = callId;
            // Ends here when the id is empty or the call was started with the last name, leaving
            // nobody to add.
            if (startedId.isEmpty() || i >= usernames.size()) {
                activity.runOnUiThread(() -> finishCall(activity, startedId,
                        notRung.isEmpty() ? null
                                : "Not rung: " + join(notRung)));
                return;
            }
            //Add the rest to the started call in one request.
            Api.Result result = Api.post(host, "/api/calls/add",
                    Api.form("id", startedId, "to",
                            join(usernames.subList(i, usernames.size()))),
                    session);
            // notRung already holds people skipped before the start succeeded; this appends the
            // add request's skips or, on failure, every remaining name.
            collectNotRung(result, usernames.subList(i, usernames.size()),
                    notRung);
            String summary = notRung.isEmpty() ? null
                    : "Not rung: " + join(notRung);
            activity.runOnUiThread(() -> finishCall(activity, startedId, summary));
        }).start();
    }

    /** Add people to a call that is already running. */
    static void addPeople(Activity activity, SharedPreferences prefs,
            String callId, List<String> usernames, Runnable afterwards) {
        String host = prefs.getString("host", "");
        String session = prefs.getString("session", "");
        new Thread(() -> {
            Api.Result result = Api.post(host, "/api/calls/add",
                    Api.form("id", callId, "to", join(usernames)), session);
            if (result.code == 401) {
                Account.clear(prefs);
            }
            List<String> notRung = new ArrayList<>();
            collectNotRung(result, usernames, notRung);
            // Only a 200 reply is read for "added"; any other code counts as zero rung.
            JSONArray added = result.code == 200
                    ? result.json().optJSONArray("added") : null;
            int rung = added == null ? 0 : added.length();
            String message;
            // With one name and a failed request, the second branch is passed over and the message
            // comes from collectNotRung, e.g. "Not rung: bob (busy on another call)".
            if (result.code == 0) {
                message = "Cannot reach the server";
            } else if (result.code != 200 && usernames.size() > 1) {
                message = result.error();
            } else if (notRung.isEmpty()) {
                message = rung == 1 ? "Ringing " + usernames.get(0) + "..."
                        : "Ringing " + rung + " people...";
            } else {
                message = (rung > 0 ? "Ringing " + rung + ". " : "")
                        + "Not rung: " + join(notRung);
            }
            // afterwards runs only if the activity is still alive, and only after the toast.
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                toast(activity, message);
                if (afterwards != null) {
                    afterwards.run();
                }
            });
        }).start();
    }

    private static void finishCall(Activity activity, String callId,
            String message) {
        // finishCall runs on the UI thread after the background work, so the activity may be gone
        // by then; in that case nothing is opened or shown.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!callId.isEmpty()) {
            // Registering the id first lets CallMonitor's polling see this call's screen as
            // already open and not start a second CallActivity for it.
            CallMonitor.callScreenOpened(callId);
            Intent intent = new Intent(activity, CallActivity.class);
            intent.putExtra("id", callId);
            activity.startActivity(intent);
        }
        if (message != null) {
            toast(activity, message);
        }
    }

    /**
     * Names the people the server skipped, or each person asked when the
     * request failed.
     */
    private static void collectNotRung(Api.Result result, List<String> asked,
            List<String> notRung) {
        // On 200 only the server's "skipped" entries are listed; on any other code each asked name
        // gets the same reason, "no connection" when the code is 0.
        if (result.code == 200) {
            JSONArray skipped = result.json().optJSONArray("skipped");
            if (skipped != null) {
                for (int i = 0; i < skipped.length(); i++) {
                    JSONObject entry = skipped.optJSONObject(i);
                    if (entry != null) {
                        notRung.add(entry.optString("name") + " ("
                                + shortReason(entry.optString("reason")) + ")");
                    }
                }
            }
        } else {
            for (String name : asked) {
                notRung.add(name + " ("
                        + shortReason(result.code == 0 ? "" : result.error()) + ")");
            }
        }
    }

    /** Whether a failure was about the person tried, and not all-or-nothing. */
    private static boolean aboutThatPerson(Api.Result result) {
        // Only these client-error codes can be personal, and then only when the error text matches
        // one of the phrases below.
        if (result.code != 403 && result.code != 404 && result.code != 409
                && result.code != 429 && result.code != 400) {
            return false;
        }
        String error = result.error();
        return error.contains("this person") || error.startsWith("no such user")
                || error.contains("share a private group")
                || error.contains("cannot be called");
    }

    /**
     * Reasons are matched by substring in this order, so text containing both "busy" and "already
     * in the call" reads as busy; null or empty text means no connection.
     */
    private static String shortReason(String reason) {
        if (reason == null || reason.isEmpty()) {
            return "no connection";
        }
        if (reason.contains("busy")) {
            return "busy on another call";
        }
        if (reason.contains("already in the call")) {
            return "already in the call";
        }
        if (reason.contains("you have blocked")) {
            return "you blocked them";
        }
        if (reason.contains("several times")) {
            return "rung too often - try later";
        }
        if (reason.contains("share a private group")) {
            return "no shared private group";
        }
        if (reason.startsWith("no such user")) {
            return "no such user";
        }
        return "not available";
    }

    /**
     * Joins with ", ", so [a, b] becomes "a, b"; the same format carries the names in the add
     * request's "to" field.
     */
    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Checked again here because toast is also called from finishCall and runOnUiThread callbacks
     * after the activity may have closed.
     */
    private static void toast(Activity a, String message) {
        if (!a.isFinishing() && !a.isDestroyed()) {
            Toast.makeText(a, message, Toast.LENGTH_LONG).show();
        }
    }
}
