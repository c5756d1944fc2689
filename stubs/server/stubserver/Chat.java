/* Part of the stand-in server (see StubServer): chat rooms and messages, the super-admin mail and reports.
 * Groups (create, invitations, moderation) are in Groups.java. */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Chat {
    /** A room counts someone as online when they fetched it this recently; typing lasts as long. */
    static final long ONLINE_MS = 10_000, TYPING_MS = 5_000;
    static final long EDIT_MS = 20 * 60_000L;
    static final Set<String> EMOJI = new HashSet<>(Arrays.asList("👍", "❤️", "😂", "😮", "😢", "🙏"));

    /** A chat room: a channel's room, a group or a private chat. */
    static final class Room {
        final String id;
        String title, owner;
        /** "channel" or "group". */
        final String type;
        final boolean priv;
        final long created;
        final List<Msg> msgs = new ArrayList<>();
        long nextId = 1;
        /** Lower-case names of the members (groups), the owner included. */
        final Set<String> members = new LinkedHashSet<>();
        /** Lower-case name -> end of the mute, or of the suspension (Long.MAX_VALUE = none). */
        final Map<String, Long> muted = new LinkedHashMap<>();
        final Map<String, Long> suspended = new LinkedHashMap<>();
        final Set<String> removed = new LinkedHashSet<>();
        /** Pending invitations by name: lower-case invitee -> who invited. */
        final Map<String, String> invited = new LinkedHashMap<>();
        final Map<String, Long> typing = new HashMap<>(), seen = new HashMap<>(), readUpTo = new HashMap<>();
        /** Pinned message ids in the order they were pinned. */
        final List<Long> pins = new ArrayList<>();

        Room(String id, String title, String owner, String type, boolean priv, long created) {
            this.id = id; this.title = title; this.owner = owner; this.type = type; this.priv = priv;
            this.created = created;
        }

        boolean channel() { return "channel".equals(type); }

        Msg msg(long id) {
            for (Msg m : msgs) if (m.id == id) return m;
            throw new StubServer.Fail(404, "That message is gone");
        }

        Msg last() { return msgs.isEmpty() ? null : msgs.get(msgs.size() - 1); }
    }

    static final class Msg {
        final long id, time, reply;
        final String user, forwardedFrom;
        String text;
        boolean deleted, edited;
        /** emoji -> lower-case names, in the order first used. */
        final Map<String, Set<String>> reactions = new LinkedHashMap<>();
        final Set<String> delivered = new LinkedHashSet<>();

        Msg(long id, String user, String text, long time, long reply, String forwardedFrom) {
            this.id = id; this.user = user; this.text = text; this.time = time; this.reply = reply;
            this.forwardedFrom = forwardedFrom;
        }
    }

    static final class Mail {
        final long id, time;
        final boolean fromAdmin;
        final String text;
        boolean read;

        Mail(long id, boolean fromAdmin, String text, long time) {
            this.id = id; this.fromAdmin = fromAdmin; this.text = text; this.time = time;
        }
    }

    private final StubServer server;
    final Map<String, Room> rooms = new LinkedHashMap<>();
    /** Lower-case username -> that user's thread with the super-admin. */
    private final Map<String, List<Mail>> mail = new HashMap<>();
    private long nextMailId = 1;
    /** What users reported (kept for a look in a debugger; nobody reads them back). */
    final List<Map<String, Object>> reports = new ArrayList<>();
    final Groups groups;

    Chat(StubServer server) {
        this.server = server;
        for (int i = 1; i <= 10; i++) {
            String id = String.format("CHANNEL-%03d", i);
            rooms.put(id, new Room(id, id, "", "channel", false, 0));
        }
        server.route("GET /api/chat/rooms", this::roomList);
        server.route("GET /api/chat/messages", this::messages);
        server.route("POST /api/chat/post", this::post);
        server.route("POST /api/chat/edit", this::edit);
        server.route("POST /api/chat/delete", this::delete);
        server.route("POST /api/chat/react", this::react);
        server.route("POST /api/chat/pin", this::pin);
        server.route("POST /api/chat/forward", this::forward);
        server.route("GET /api/chat/info", this::info);
        server.route("POST /api/chat/read", this::read);
        server.route("POST /api/chat/typing", this::typing);
        server.route("GET /api/chat/search", this::search);
        server.route("POST /api/chat/report", this::report);
        server.route("GET /api/chat/adminmail", this::adminMail);
        server.route("POST /api/chat/adminmail/read", this::adminMailRead);
        server.route("POST /api/chat/adminmail/send", this::adminMailSend);
        server.route("POST /admin/mail", this::adminSend);
        groups = new Groups(server, this);
    }

    /** True when a and b are both members of one private group (a private chat included). */
    boolean sharePrivateGroup(User a, User b) {
        if (a == null || b == null) return false;
        for (Room r : rooms.values()) {
            if (!r.priv) continue;
            Groups.expire(server, r);
            if (r.members.contains(a.key()) && r.members.contains(b.key())) return true;
        }
        return false;
    }

    /** The title of a room, or null when there is no such room (for Calls). */
    String roomTitle(String id) {
        Room r = rooms.get(id);
        return r == null ? null : r.title;
    }

    // ---------- access ----------

    static boolean readable(Room r, User u) {
        return !r.priv || (u != null && r.members.contains(u.key()));
    }

    /** Makes the room of a channel beyond the pool (a BROADCASTER's fixed one) once it exists. */
    private void channelRoom(String id) {
        if (rooms.containsKey(id) || !id.matches("CHANNEL-\\d+")) return;
        boolean known = server.media.onAir(id);
        for (User u : server.users.values()) known |= id.equals(u.channel);
        if (known) rooms.put(id, new Room(id, id, "", "channel", false, 0));
    }

    /** The room if u may read it; 404 otherwise (gone, or not a member). */
    Room room(String id, User u) {
        channelRoom(id);
        Room r = rooms.get(id);
        if (r != null) Groups.expire(server, r);
        if (r == null || !readable(r, u)) {
            throw new StubServer.Fail(404, "This room is not available - it may have been deleted, or you may have been removed from it");
        }
        return r;
    }

    /** The room if u may post in it. */
    private Room postable(String id, User u) {
        Room r = room(id, u);
        Long until = r.muted.get(u.key());
        if (until != null) {
            throw new StubServer.Fail(403, until == Long.MAX_VALUE ? "You are muted in this group"
                    : "You are muted in this group for " + hoursLeft(until) + " more hour(s)");
        }
        return r;
    }

    long hoursLeft(long until) {
        return Math.max(1, (until - server.now() + 3_599_999) / 3_600_000);
    }

    private static String text(StubServer.Req r) {
        String t = r.p("text");
        if (t.isEmpty()) throw new StubServer.Fail(400, "Type a message first");
        return t;
    }

    private List<String> active(Map<String, Long> times, long window, String except) {
        long now = server.now();
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : times.entrySet()) {
            if (now - e.getValue() > window || e.getKey().equals(except)) continue;
            User u = server.user(e.getKey());
            out.add(u == null ? e.getKey() : u.name);
        }
        return out;
    }

    // ---------- rooms and messages ----------

    private StubServer.Reply roomList(StubServer.Req r) {
        User u = r.user();
        for (User x : server.users.values()) if (!x.channel.isEmpty()) channelRoom(x.channel);
        List<Room> list = new ArrayList<>();
        for (Room room : rooms.values()) {
            Groups.expire(server, room);
            if (readable(room, u)) list.add(room);
        }
        // Newest activity first; channels without messages keep their order at the end.
        list.sort(Comparator.comparingLong((Room x) -> x.last() == null ? x.created : x.last().time).reversed());
        List<Object> out = new ArrayList<>();
        for (Room room : list) {
            Msg last = room.last();
            Map<String, Object> o = Json.obj("id", room.id, "title", room.title, "owner", room.owner,
                    "type", room.type, "live", room.channel() && server.media.onAir(room.id),
                    "private", room.priv, "lastId", last == null ? 0L : last.id);
            if (last != null) {
                o.put("lastTime", last.time);
                o.put("lastText", last.deleted ? "Message deleted" : last.text);
                o.put("lastUser", last.user);
            } else {
                o.put("lastText", "");
                o.put("lastUser", "");
            }
            o.put("online", active(room.seen, ONLINE_MS, null).size());
            o.put("members", room.members.size());
            out.add(o);
        }
        return StubServer.Reply.ok("rooms", out);
    }

    private StubServer.Reply messages(StubServer.Req r) {
        User u = r.user();
        Room room = room(r.p("room"), u);
        long now = server.now();
        if (u != null) {
            room.seen.put(u.key(), now);
            for (Msg m : room.msgs) if (!m.user.equalsIgnoreCase(u.name)) m.delivered.add(u.key());
        }
        int limit = (int) r.num("limit");
        if (limit <= 0 || limit > 100) limit = 50;
        List<Object> msgs = new ArrayList<>();
        for (Msg m : room.msgs.subList(Math.max(0, room.msgs.size() - limit), room.msgs.size())) {
            msgs.add(json(room, m, u));
        }
        List<Object> pins = new ArrayList<>();
        for (long id : room.pins) {
            Msg m = room.msg(id);
            pins.add(Json.obj("user", m.user, "text", m.text));
        }
        List<String> online = active(room.seen, ONLINE_MS, null);
        Msg last = room.last();
        return StubServer.Reply.ok("messages", msgs, "lastId", last == null ? 0L : last.id,
                "typing", active(room.typing, TYPING_MS, u == null ? null : u.key()),
                "onlineCount", online.size(), "online", online, "pins", pins,
                "title", room.title, "private", room.priv);
    }

    private Map<String, Object> json(Room room, Msg m, User viewer) {
        User author = server.user(m.user);
        List<Object> rx = new ArrayList<>();
        if (!m.deleted) {
            for (Map.Entry<String, Set<String>> e : m.reactions.entrySet()) {
                rx.add(Json.obj("emoji", e.getKey(), "count", e.getValue().size(),
                        "mine", viewer != null && e.getValue().contains(viewer.key())));
            }
        }
        Map<String, Object> o = Json.obj("id", m.id, "user", m.user,
                "role", author == null ? "USER" : author.role,
                "groupAdmin", !room.channel() && m.user.equalsIgnoreCase(room.owner),
                "text", m.deleted ? "" : m.text, "time", m.time, "deleted", m.deleted, "edited", m.edited,
                "pinned", room.pins.contains(m.id), "forwardedFrom", m.deleted ? "" : m.forwardedFrom,
                "reactions", rx, "delivered", delivered(room, m).size(), "read", readers(room, m).size());
        if (m.reply > 0) {
            for (Msg q : room.msgs) {
                if (q.id == m.reply) o.put("reply", Json.obj("user", q.user, "text", q.deleted ? "" : q.text, "deleted", q.deleted));
            }
        }
        return o;
    }

    /** Names of those (not the author) who have read up to m. */
    private List<String> readers(Room room, Msg m) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : room.readUpTo.entrySet()) {
            if (e.getValue() >= m.id && !e.getKey().equalsIgnoreCase(m.user)) out.add(name(e.getKey()));
        }
        return out;
    }

    /** Names of those the message reached: fetched the room after it came, or read it. */
    private List<String> delivered(Room room, Msg m) {
        Set<String> keys = new LinkedHashSet<>(m.delivered);
        for (String n : readers(room, m)) keys.add(n.toLowerCase(Locale.ROOT));
        List<String> out = new ArrayList<>();
        for (String k : keys) out.add(name(k));
        return out;
    }

    private String name(String key) {
        User u = server.user(key);
        return u == null ? key : u.name;
    }

    private Msg add(Room room, User u, String text, long reply, String forwardedFrom) {
        Msg m = new Msg(room.nextId++, u.name, text, server.now(), reply, forwardedFrom);
        room.msgs.add(m);
        room.typing.remove(u.key());
        if (!room.channel() && !room.priv) room.members.add(u.key());
        return m;
    }

    private StubServer.Reply post(StubServer.Req r) {
        User u = r.me();
        Room room = postable(r.p("room"), u);
        String text = text(r);
        long reply = r.num("reply");
        if (reply > 0) room.msg(reply);
        add(room, u, text, reply, "");
        return StubServer.Reply.ok();
    }

    private StubServer.Reply edit(StubServer.Req r) {
        User u = r.me();
        Room room = postable(r.p("room"), u);
        Msg m = room.msg(r.num("id"));
        String text = text(r);
        if (!m.user.equalsIgnoreCase(u.name) || m.deleted) throw new StubServer.Fail(403, "You can only edit your own messages");
        if (server.now() - m.time >= EDIT_MS) throw new StubServer.Fail(403, "Messages can only be edited for 20 minutes");
        m.text = text;
        m.edited = true;
        return StubServer.Reply.ok();
    }

    private StubServer.Reply delete(StubServer.Req r) {
        User u = r.me();
        Room room = room(r.p("room"), u);
        Msg m = room.msg(r.num("id"));
        if (!m.user.equalsIgnoreCase(u.name) && !"ADMIN".equals(u.role) && !u.name.equalsIgnoreCase(room.owner)) {
            throw new StubServer.Fail(403, "You can only delete your own messages");
        }
        m.deleted = true;
        m.reactions.clear();
        room.pins.remove(m.id);
        return StubServer.Reply.ok();
    }

    private StubServer.Reply react(StubServer.Req r) {
        User u = r.me();
        Room room = postable(r.p("room"), u);
        Msg m = room.msg(r.num("id"));
        String emoji = r.p("emoji");
        if (!EMOJI.contains(emoji)) throw new StubServer.Fail(400, "That reaction is not available");
        if (m.deleted) throw new StubServer.Fail(400, "That message was deleted");
        Set<String> who = m.reactions.computeIfAbsent(emoji, k -> new LinkedHashSet<>());
        // A second tap on the same emoji takes the reaction back.
        if (!who.remove(u.key())) who.add(u.key());
        if (who.isEmpty()) m.reactions.remove(emoji);
        return StubServer.Reply.ok();
    }

    private StubServer.Reply pin(StubServer.Req r) {
        User u = r.me();
        Room room = postable(r.p("room"), u);
        Msg m = room.msg(r.num("id"));
        room.pins.remove(m.id);
        if (r.flag("pinned")) {
            if (m.deleted) throw new StubServer.Fail(400, "That message was deleted");
            room.pins.add(m.id);
        }
        return StubServer.Reply.ok();
    }

    private StubServer.Reply forward(StubServer.Req r) {
        User u = r.me();
        Room from = room(r.p("fromRoom"), u);
        Msg m = from.msg(r.num("id"));
        if (m.deleted) throw new StubServer.Fail(400, "That message was deleted");
        Room to = postable(r.p("toRoom"), u);
        add(to, u, m.text, 0, m.forwardedFrom.isEmpty() ? m.user : m.forwardedFrom);
        return StubServer.Reply.ok();
    }

    private StubServer.Reply info(StubServer.Req r) {
        User u = r.me();
        Room room = room(r.p("room"), u);
        Msg m = room.msg(r.num("id"));
        if (!m.user.equalsIgnoreCase(u.name) && !"ADMIN".equals(u.role)) {
            throw new StubServer.Fail(403, "Only the author can see who got this message");
        }
        List<String> delivered = delivered(room, m), read = readers(room, m);
        return StubServer.Reply.ok("deliveredCount", delivered.size(), "delivered", delivered,
                "readCount", read.size(), "read", read);
    }

    private StubServer.Reply read(StubServer.Req r) {
        User u = r.me();
        Room room = room(r.p("room"), u);
        room.readUpTo.merge(u.key(), r.num("upTo"), Math::max);
        return StubServer.Reply.ok();
    }

    private StubServer.Reply typing(StubServer.Req r) {
        User u = r.me();
        postable(r.p("room"), u).typing.put(u.key(), server.now());
        return StubServer.Reply.ok();
    }

    private StubServer.Reply search(StubServer.Req r) {
        User u = r.user();
        String q = r.p("q").toLowerCase(Locale.ROOT);
        if (q.length() < 2) throw new StubServer.Fail(400, "Type at least 2 letters to search");
        List<Msg> hits = new ArrayList<>();
        Map<Msg, Room> where = new HashMap<>();
        for (Room room : rooms.values()) {
            Groups.expire(server, room);
            if (!readable(room, u)) continue;
            for (Msg m : room.msgs) {
                if (!m.deleted && m.text.toLowerCase(Locale.ROOT).contains(q)) { hits.add(m); where.put(m, room); }
            }
        }
        hits.sort(Comparator.comparingLong((Msg m) -> m.time).reversed());
        List<Object> out = new ArrayList<>();
        for (Msg m : hits.subList(0, Math.min(50, hits.size()))) {
            Room room = where.get(m);
            out.add(Json.obj("room", room.id, "roomTitle", room.title, "user", m.user, "time", m.time, "text", m.text));
        }
        return StubServer.Reply.ok("results", out);
    }

    private StubServer.Reply report(StubServer.Req r) {
        User u = r.me();
        String kind = r.p("kind");
        if (!Arrays.asList("message", "group", "user").contains(kind)) throw new StubServer.Fail(400, "Unknown kind of report");
        Room room = room(r.p("room"), u);
        if ("message".equals(kind)) room.msg(r.num("id"));
        if ("user".equals(kind) && server.user(r.p("username")) == null) throw new StubServer.Fail(404, "No such user");
        reports.add(Json.obj("from", u.name, "kind", kind, "room", room.id, "id", r.num("id"),
                "username", r.p("username"), "reason", r.p("reason"), "time", server.now()));
        return StubServer.Reply.ok();
    }

    // ---------- super-admin mail ----------

    private List<Mail> thread(User u) { return mail.computeIfAbsent(u.key(), k -> new ArrayList<>()); }

    private StubServer.Reply adminMail(StubServer.Req r) {
        List<Object> out = new ArrayList<>();
        int unread = 0;
        for (Mail m : thread(r.me())) {
            if (m.fromAdmin && !m.read) unread++;
            out.add(Json.obj("id", m.id, "read", m.read, "fromAdmin", m.fromAdmin, "text", m.text, "time", m.time));
        }
        return StubServer.Reply.ok("unread", unread, "messages", out);
    }

    private StubServer.Reply adminMailRead(StubServer.Req r) {
        for (Mail m : thread(r.me())) if (m.fromAdmin) m.read = true;
        return StubServer.Reply.ok();
    }

    private StubServer.Reply adminMailSend(StubServer.Req r) {
        User u = r.me();
        String text = text(r);
        thread(u).add(new Mail(nextMailId++, false, text, server.now()));
        return StubServer.Reply.ok();
    }

    /** Stand-in admin page: a message from the super-admin to one user. */
    private StubServer.Reply adminSend(StubServer.Req r) {
        User to = server.known(r.p("to"));
        thread(to).add(new Mail(nextMailId++, true, text(r), server.now()));
        return StubServer.Reply.ok();
    }
}
