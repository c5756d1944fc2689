/*
 * Lets the user choose up to max people from the members of their private chats and hands the
 * chosen usernames to a Done callback. pick drops excluded names and the user, then fetches rooms
 * and members on a new thread. It merges duplicates case-insensitively and sorts online people
 * first. show then opens a multi-choice dialog on the UI thread. typeName is the fallback when the
 * list is empty or the user asks for it. A 401 from any member request clears the sign-in and ends
 * with a message and no dialog.
 */
package com.zalvinix.broadcaster;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picker for choosing people to call or invite.
 *
 * Loads the members of every private chat the user belongs to (or just the given room),
 * merges them into one list with an online mark, and hands the caller the chosen names.
 * When there is nobody to choose from, the user types a name instead.
 */
final class PeoplePicker {

    private PeoplePicker() {
    }

    /**
     * Called on the UI thread, and only with a non-empty list: one typed name, or one to max
     * ticked names.
     */
    interface Done {

        void picked(List<String> names);
    }

    /**
     * @param title   dialog title.
     * @param action  label of the affirmative button.
     * @param room    only this room, or blank for all private chats.
     * @param exclude names never offered (the user is always left out too).
     * @param max     how many may be chosen; choosing more is refused with a message.
     * @param done    receives the chosen names.
     */
    static void pick(Activity activity, SharedPreferences prefs, String title, String action,
                     String room, Set<String> exclude, int max, Done done) {
        // A limit of zero or less ends here, with no network request.
        if (max <= 0) {
            Toast.makeText(activity, "The call is full", Toast.LENGTH_LONG).show();
            return;
        }
        final String host = prefs.getString("host", "");
        final String session = prefs.getString("session", "");
        final String me = prefs.getString("username", "");
        // Names are compared in lowercase, so excluding "Bob" also hides "bob". The user's own
        // name is added even when exclude is null.
        final Set<String> skip = new HashSet<>();
        if (exclude != null) {
            for (String n : exclude) {
                skip.add(n.toLowerCase(Locale.ROOT));
            }
        }
        skip.add(me.toLowerCase(Locale.ROOT));

        new Thread(() -> {
            List<String> rooms = new ArrayList<>();
            boolean reached = true;
            // With a given room the rooms request is skipped. reached then turns false only if
            // that room's member request gets code 0.
            if (room != null && !room.isEmpty()) {
                rooms.add(room);
            } else {
                JSONArray rs = ChatClient.rooms(host, session);
                // A null room list counts as unreachable, and the member loop then has nothing to
                // fetch.
                if (rs == null) {
                    reached = false;
                } else {
                    for (int i = 0; i < rs.length(); i++) {
                        JSONObject o = rs.optJSONObject(i);
                        // Only rooms flagged private contribute members.
                        if (o != null && o.optBoolean("private")) {
                            rooms.add(o.optString("id"));
                        }
                    }
                }
            }
            // Keyed by lowercase name, so a person found in several rooms appears once, under the
            // first spelling seen.
            Map<String, Person> people = new LinkedHashMap<>();
            boolean signedOut = false;
            for (String r : rooms) {
                Api.Result mr = Api.get(host, "/api/chat/groups/members?room=" + r, session);
                // The loop keeps running after a 401, but everything it collects is thrown away
                // below.
                if (mr.code == 401) {
                    Account.clear(prefs);
                    signedOut = true;
                }
                // Only code 0 marks the server as unreachable. Other failures just skip that room.
                if (mr.code == 0) {
                    reached = false;
                }
                JSONArray ms = mr.code == 200 ? mr.json().optJSONArray("members") : null;
                if (ms == null) {
                    continue;
                }
                for (int i = 0; i < ms.length(); i++) {
                    JSONObject m = ms.optJSONObject(i);
                    // Members whose role is "ADMIN" are never offered.
                    if (m == null || "ADMIN".equals(m.optString("role"))) {
                        continue;
                    }
                    String name = m.optString("name");
                    String key = name.toLowerCase(Locale.ROOT);
                    if (name.isEmpty() || skip.contains(key)) {
                        continue;
                    }
                    Person p = people.get(key);
                    if (p == null) {
                        p = new Person(name);
                        people.put(key, p);
                    }
                    // OR-ing means a person counts as online if any of their rooms reports them
                    // online.
                    p.online |= m.optBoolean("online");
                }
            }
            // Signed out: nothing is offered and no name is asked for.
            if (signedOut) {
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Your sign-in ended. Sign in again.", Toast.LENGTH_LONG).show());
                return;
            }
            List<Person> list = new ArrayList<>(people.values());
            // Online people come first, then names in case-insensitive order. An online "zed"
            // precedes an offline "amy", and "amy" precedes "Bob".
            Collections.sort(list, new Comparator<Person>() {
                public int compare(Person x, Person y) {
                    if (x.online != y.online) {
                        return x.online ? -1 : 1;
                    }
                    return x.name.compareToIgnoreCase(y.name);
                }
            });
            // Copied into a final local so the lambda can capture it.
            boolean ok = reached;
            activity.runOnUiThread(() -> show(activity, title, action, list, ok, max, done));
        }).start();
    }

    private static void show(Activity activity, String title, String action,
                             List<Person> list, boolean reached, int max, Done done) {
        // The activity may have closed while members loaded, and a dialog must not be shown on it.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Could not reach the server: an empty member list is an error, not "nobody here".
        if (!reached && list.isEmpty()) {
            Toast.makeText(activity, "Cannot reach the server", Toast.LENGTH_LONG).show();
            return;
        }
        if (!list.isEmpty()) {
            String[] labels = new String[list.size()];
            boolean[] checked = new boolean[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Person p = list.get(i);
                // Labels keep the order of list, so checked[i] and list.get(i) refer to the same
                // person.
                labels[i] = p.online ? p.name + "   ● online" : p.name;
            }
            // The limit is shown in the title only when more than one person may be chosen, for
            // example "Call (up to 3)".
            final AlertDialog d = new AlertDialog.Builder(activity).setTitle(
                    max == 1 ? title : title + " (up to " + max + ")")
                    .setMultiChoiceItems(labels, checked,
                            (x, which, on) -> checked[which] = on)
                    .setNegativeButton("Cancel", null)
                    .setNeutralButton("Type a name", (x, w) -> typeName(activity, title, action, done))
                    .setPositiveButton(action, null).create();
            // The positive button is wired once shown, so the dialog stays open until the
            // choice is valid.
            d.setOnShowListener(x -> {
                Button pos = d.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the click listener after show keeps the dialog open on invalid
                // choices. With max 2 and three people ticked, a toast appears and nothing is
                // returned.
                pos.setOnClickListener(v -> {
                    List<String> chosen = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            chosen.add(list.get(i).name);
                        }
                    }
                    if (chosen.isEmpty()) {
                        Toast.makeText(activity, "Tick at least one person", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (chosen.size() > max) {
                        Toast.makeText(activity, "You can choose up to " + max
                                + (max == 1 ? " person" : " people"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    d.dismiss();
                    done.picked(chosen);
                });
            });
            d.show();
        } else {
            // Nobody to choose from — go straight to typing.
            typeName(activity, title, action, done);
        }
    }

    /** Type a username directly. */
    static void typeName(Activity activity, String title, String action, Done done) {
        EditText input = new EditText(activity);
        input.setHint("Their Memoryq username");
        input.setSingleLine(true);
        // Typed names are limited to 24 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        LinearLayout box = new LinearLayout(activity);
        // 20 dp converted to pixels: at density 2.0 that is 40 px on the sides and 20 px on top.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(activity).setTitle(title).setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(action, (x, w) -> {
                    // A blank entry just closes the dialog without calling done.
                    String n = input.getText().toString().trim();
                    if (!n.isEmpty()) {
                        List<String> one = new ArrayList<>();
                        one.add(n);
                        done.picked(one);
                    }
                }).show();
    }

    /**
     * One merged member. name keeps the first spelling found, and online is raised by any room
     * that reports the person online.
     */
    private static final class Person {

        final String name;
        boolean online;

        Person(String name) {
            this.name = name;
        }
    }
}
