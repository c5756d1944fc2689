/*
 * Offers a menu of actions on another member and carries out the private-chat action. show lists
 * the actions, adding voice and video call only when calling is enabled, and sends a tap to
 * ProfileUi, CallStarter or privateChat. privateChat works on a new thread. It looks for an
 * existing private room titled with both names in either order, or else creates one and invites
 * the person, then opens ChatRoomActivity on the UI thread. open and toast first check that the
 * activity is still alive.
 */
package com.zalvinix.broadcaster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What you can do with another person you tap: view their profile, call them or open a
 * private chat.
 */
final class PersonActions {

    private PersonActions() {
    }

    /**
     * Offer actions for {@code name}. Does nothing for the user's own name; when signed out,
     * only asks the user to sign in.
     *
     * @param activity must be the visible Activity.
     * @param room     room passed on to calls, or null.
     */
    static void show(Activity activity, SharedPreferences prefs, String name, String room) {
        if (name == null || name.isEmpty()) {
            return;
        }
        String me = prefs.getString("username", "");
        // The user's own name is matched ignoring case, so tapping oneself does nothing.
        if (name.equalsIgnoreCase(me)) {
            return;
        }
        if (!Account.signedIn(prefs)) {
            Toast.makeText(activity, "Sign in to call " + name + " or chat privately",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The taps are dispatched by label rather than by position, because positions shift when
        // the two call items are absent.
        final List<String> items = new ArrayList<>();
        items.add("View profile");
        if (CallStarter.enabled(prefs)) {
            items.add("Voice call");
            items.add("Video call");
        }
        items.add("Private chat");
        new AlertDialog.Builder(activity).setTitle(name)
                .setItems(items.toArray(new String[0]), (d, which) -> {
                    String choice = items.get(which);
                    if ("View profile".equals(choice)) {
                        ProfileUi.openProfile(activity, name);
                    } else if ("Voice call".equals(choice)) {
                        CallStarter.callPerson(activity, prefs, name, false, room);
                    } else if ("Video call".equals(choice)) {
                        CallStarter.callPerson(activity, prefs, name, true, room);
                    } else {
                        // The only label left here is "Private chat".
                        privateChat(activity, prefs, name);
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Open (or create) a private chat with {@code name}. An existing private room titled
     * "me &amp; name" or "name &amp; me" is reused; otherwise one is created and the person invited.
     */
    static void privateChat(Activity activity, SharedPreferences prefs, String name) {
        final String host = prefs.getString("host", "");
        final String session = prefs.getString("session", "");
        final String me = prefs.getString("username", "");
        // For user "ann" and name "bo" the titles are "ann & bo" and "bo & ann". Both orders are
        // accepted, since either person may have created the room.
        final String title = me + " & " + name;
        final String reversedTitle = name + " & " + me;
        Toast.makeText(activity, "Opening your private chat with " + name + "...",
                Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // Reuse an existing one-to-one room when there is already one with this person.
            JSONArray rooms = ChatClient.rooms(host, session);
            // If the room list could not be fetched, no reuse is attempted and a new room is
            // created.
            if (rooms != null) {
                for (int i = 0; i < rooms.length(); i++) {
                    JSONObject o = rooms.optJSONObject(i);
                    if (o == null || !o.optBoolean("private")) {
                        continue;
                    }
                    String t = o.optString("title");
                    // The first private room whose title matches either order, ignoring case, is
                    // opened.
                    if (t.equalsIgnoreCase(title) || t.equalsIgnoreCase(reversedTitle)) {
                        activity.runOnUiThread(() -> open(activity,
                                o.optString("id"), t, o.optString("owner")));
                        return;
                    }
                }
            }
            Api.Result r = Api.post(host, "/api/chat/groups/create",
                    Api.form("title", title, "private", "true"), session);
            // A 401 clears the stored sign-in, and the user still sees the failure message below.
            if (r.code == 401) {
                Account.clear(prefs);
            }
            if (r.code != 200) {
                String err = r.code == 0 ? "Cannot reach the server" : r.error();
                activity.runOnUiThread(() ->
                        toast(activity, "Could not start a private chat: " + err));
                return;
            }
            JSONObject g = r.json();
            String id = g.optString("id");
            // The invite uses the new room's id. If it fails, the room is kept and still opened,
            // with a note saying the invitation failed.
            Api.Result inv = Api.post(host, "/api/chat/groups/invite/user",
                    Api.form("room", id, "username", name), session);
            final String note = inv.code == 200
                    ? name + " gets an invitation in their Chat window."
                    : "Created, but the invitation failed: " + inv.error();
            activity.runOnUiThread(() -> {
                toast(activity, note);
                // Falls back to the built title and to the user as owner when the response leaves
                // them out.
                open(activity, id, g.optString("title", title), g.optString("owner", me));
            });
        }).start();
    }

    private static void open(Activity activity, String id, String title, String owner) {
        // Nothing is opened for a closed activity or a missing room id.
        if (activity.isFinishing() || activity.isDestroyed() || id == null || id.isEmpty()) {
            return;
        }
        Intent i = new Intent(activity, ChatRoomActivity.class);
        i.putExtra("room", id);
        i.putExtra("title", title);
        i.putExtra("owner", owner == null ? "" : owner);
        activity.startActivity(i);
    }

    private static void toast(Activity activity, String msg) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /** Activity behind a context wrapper, or null. */
    static Activity activityOf(android.content.Context c) {
        // An Activity is itself a ContextWrapper, so each level is checked before unwrapping. The
        // loop returns null once it reaches a base context that is not a wrapper.
        while (c instanceof android.content.ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
