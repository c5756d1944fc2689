package com.zalvinix.broadcaster;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat helpers shared by the chat list, the chat panel and the people screens: the room list,
 * unread counts, the locally kept "seen" marks and the read-receipt setting.
 * Preferences: "seen_<room>" (long, newest message id seen), "forcedUnread_<room>" (boolean),
 * "readReceipts" (boolean, default true).
 */
final class ChatClient {
    private ChatClient() {}

    private static String seenKey(String room) { return "seen_" + room; }
    private static String forcedKey(String room) { return "forcedUnread_" + room; }

    /** GET /api/chat/rooms: the "rooms" array, or null when the list could not be read. */
    static JSONArray rooms(String host, String session) {
        Api.Result r = Api.get(host, "/api/chat/rooms", session);
        if (r.code != 200) return null;
        JSONArray rooms = r.json().optJSONArray("rooms");
        return rooms == null ? new JSONArray() : rooms;
    }

    /**
     * Unread count per room id. A room whose lastId is above the id last seen counts the messages
     * above that id written by others, from its last 50 messages. A room seen for the first time
     * has its lastId recorded as seen, so its old history does not all show as unread. Rooms with
     * nothing new (or whose messages could not be read) are left out of the map.
     */
    static Map<String, Integer> unread(String host, String session, SharedPreferences prefs, JSONArray rooms) {
        Map<String, Integer> out = new HashMap<>();
        String me = prefs.getString("username", "");
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject o = rooms.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id");
            long lastId = o.optLong("lastId");
            if (id.isEmpty()) continue;
            if (!prefs.contains(seenKey(id))) { markSeen(prefs, id, lastId); continue; }
            long seen = prefs.getLong(seenKey(id), 0);
            if (lastId <= seen) continue;
            Api.Result r = Api.get(host, "/api/chat/messages?room=" + id + "&limit=50", session);
            if (r.code != 200) continue;
            JSONArray msgs = r.json().optJSONArray("messages");
            int n = 0;
            for (int j = 0; msgs != null && j < msgs.length(); j++) {
                JSONObject m = msgs.optJSONObject(j);
                if (m != null && m.optLong("id") > seen && !m.optString("user").equalsIgnoreCase(me)) n++;
            }
            if (n > 0) out.put(id, n);
        }
        return out;
    }

    /** Records lastId as seen in the room; the mark only ever rises. */
    static void markSeen(SharedPreferences prefs, String room, long lastId) {
        String k = seenKey(room);
        if (!prefs.contains(k) || lastId > prefs.getLong(k, 0)) prefs.edit().putLong(k, lastId).apply();
    }

    /** True while the room is flagged unread by hand ("Mark as unread"). */
    static boolean forcedUnread(SharedPreferences prefs, String room) {
        return prefs.getBoolean(forcedKey(room), false);
    }

    static void setForcedUnread(SharedPreferences prefs, String room, boolean on) {
        if (on) prefs.edit().putBoolean(forcedKey(room), true).apply();
        else prefs.edit().remove(forcedKey(room)).apply();
    }

    /** Whether to tell others we read their messages (read receipts); on unless turned off. */
    static boolean sendReceipts(SharedPreferences prefs) {
        return prefs.getBoolean("readReceipts", true);
    }

    /** Plain word for an account role: admin, broadcaster, guest, otherwise member. */
    static String roleLabel(String role) {
        if ("ADMIN".equals(role)) return "admin";
        if ("BROADCASTER".equals(role)) return "broadcaster";
        if ("GUEST".equals(role)) return "guest";
        return "member";
    }
}
