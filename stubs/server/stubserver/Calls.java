/* Part of the stand-in server (see StubServer): calls (shared/api.md sections 6 and 15). No sound or video:
 * it keeps who is in which call and in what state, which is all the app asks of it. */
package stubserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Calls {
    /** How long an invitation rings before it counts as missed. */
    static final long RING_MS = 30_000;
    /** Rings of the same person by the same caller allowed within RATE_MS. */
    static final int RATE_RINGS = 3;
    static final long RATE_MS = 120_000;

    private final StubServer server;
    /** Every call by id, ended ones too (their state is still asked for). */
    private final Map<String, Call> calls = new LinkedHashMap<>();
    /** Missed calls by lower-case username. */
    private final Map<String, Integer> missed = new HashMap<>();
    /** "caller|callee" (lower case) -> times that caller rang that callee lately. */
    private final Map<String, Deque<Long>> rings = new HashMap<>();
    private long nextId = 1;

    private static final class Part {
        final String name;
        String state, invitedBy = "";
        long invitedAt;
        Part(String name, String state) { this.name = name; this.state = state; }
    }

    private static final class Call {
        final String id, initiator, room, roomTitle;
        final boolean video;
        boolean ended;
        /** Lower-case username -> participant, in the order they came in. */
        final Map<String, Part> parts = new LinkedHashMap<>();
        Call(String id, String initiator, boolean video, String room, String roomTitle) {
            this.id = id; this.initiator = initiator; this.video = video; this.room = room; this.roomTitle = roomTitle;
        }
        int count(String state) {
            int n = 0;
            for (Part p : parts.values()) if (p.state.equals(state)) n++;
            return n;
        }
    }

    Calls(StubServer server) {
        this.server = server;
        server.route("GET /api/calls/features", r -> StubServer.Reply.ok("calls", true));
        server.route("POST /api/calls/start", this::start);
        server.route("POST /api/calls/add", this::add);
        server.route("GET /api/calls/poll", this::poll);
        server.route("GET /api/calls/state", this::state);
        server.route("POST /api/calls/accept", r -> answer(r, true));
        server.route("POST /api/calls/decline", r -> answer(r, false));
        server.route("POST /api/calls/leave", this::leave);
    }

    private StubServer.Reply start(StubServer.Req r) {
        User me = r.me();
        expire();
        User to = server.user(r.p("to"));
        if (to == null) throw new StubServer.Fail(404, "no such user: " + r.p("to"));
        if (to == me) throw new StubServer.Fail(400, "You cannot call yourself");
        if (live(me) != null) throw new StubServer.Fail(409, "You are already in another call. Hang up first.");
        String why = cannotRing(me, to);
        if (why != null) throw new StubServer.Fail(why.contains("busy") ? 409 : why.contains("several") ? 429 : 403, why);
        String room = r.p("room");
        String title = room.isEmpty() ? "" : server.chat.roomTitle(room);
        Call c = new Call("call-" + nextId++, me.name, r.flag("video"), room, title == null ? "" : title);
        c.parts.put(me.key(), new Part(me.name, "JOINED"));
        invite(c, me, to);
        calls.put(c.id, c);
        return StubServer.Reply.ok("call", Json.obj("id", c.id));
    }

    private StubServer.Reply add(StubServer.Req r) {
        User me = r.me();
        expire();
        Call c = call(r.p("id"), me);
        if (c.ended) throw new StubServer.Fail(404, "This call has ended");
        if (!c.parts.get(me.key()).state.equals("JOINED")) throw new StubServer.Fail(409, "You are not in this call");
        List<Object> added = new ArrayList<>(), skipped = new ArrayList<>();
        for (String name : r.p("to").split(",")) {
            name = name.trim();
            if (name.isEmpty()) continue;
            User to = server.user(name);
            Part p = to == null ? null : c.parts.get(to.key());
            String why = to == null ? "no such user"
                    : p != null && (p.state.equals("JOINED") || p.state.equals("INVITED")) ? "already in the call"
                    : cannotRing(me, to);
            if (why != null) {
                skipped.add(Json.obj("name", to == null ? name : to.name, "reason", why));
            } else {
                invite(c, me, to);
                added.add(to.name);
            }
        }
        return StubServer.Reply.ok("added", added, "skipped", skipped);
    }

    private StubServer.Reply poll(StubServer.Req r) {
        User me = r.me();
        expire();
        Call current = live(me);
        List<Object> incoming = new ArrayList<>();
        for (Call c : calls.values()) {
            Part p = c.parts.get(me.key());
            if (c.ended || p == null || !p.state.equals("INVITED")) continue;
            incoming.add(Json.obj("id", c.id, "initiator", c.initiator, "video", c.video, "group", !c.room.isEmpty(),
                    "roomTitle", c.roomTitle, "invitedBy", p.invitedBy, "participants", people(c)));
        }
        return StubServer.Reply.ok("missed", missed.getOrDefault(me.key(), 0),
                "current", current == null ? null : Json.obj("id", current.id), "incoming", incoming);
    }

    private StubServer.Reply state(StubServer.Req r) {
        User me = r.me();
        expire();
        Call c = call(r.p("id"), me);
        Part p = c.parts.get(me.key());
        long left = p.state.equals("INVITED") ? (p.invitedAt + RING_MS - server.now() + 999) / 1000 : 0;
        return StubServer.Reply.ok("call", Json.obj("ended", c.ended, "myState", p.state,
                "ringLeft", left, "video", c.video, "room", c.room, "participants", people(c)));
    }

    private StubServer.Reply answer(StubServer.Req r, boolean accept) {
        User me = r.me();
        expire();
        Call c = call(r.p("id"), me);
        Part p = c.parts.get(me.key());
        if (c.ended) throw new StubServer.Fail(404, "This call has ended");
        if (!p.state.equals("INVITED")) throw new StubServer.Fail(409, "This call is no longer ringing");
        if (accept) {
            if (live(me) != null) throw new StubServer.Fail(409, "You are already in another call. Hang up first.");
            p.state = "JOINED";
        } else {
            p.state = "DECLINED";
            endIfAlone(c);
        }
        return StubServer.Reply.ok();
    }

    private StubServer.Reply leave(StubServer.Req r) {
        User me = r.me();
        expire();
        Call c = call(r.p("id"), me);
        Part p = c.parts.get(me.key());
        if (c.ended) throw new StubServer.Fail(404, "This call has ended");
        if (!p.state.equals("JOINED")) throw new StubServer.Fail(409, "You are not in this call");
        p.state = "LEFT";
        if (c.count("JOINED") < 2) end(c);
        return StubServer.Reply.ok();
    }

    /** The call by id if this user is in its list; 404 otherwise. */
    private Call call(String id, User me) {
        Call c = calls.get(id);
        if (c == null || !c.parts.containsKey(me.key())) throw new StubServer.Fail(404, "No such call");
        return c;
    }

    /** The live call this user has joined, or null. */
    private Call live(User u) {
        for (Call c : calls.values()) {
            Part p = c.parts.get(u.key());
            if (!c.ended && p != null && p.state.equals("JOINED")) return c;
        }
        return null;
    }

    /** Why this caller may not ring that person now (the texts CallStarter matches), or null. */
    private String cannotRing(User me, User to) {
        if (me.blocked.contains(to.key())) return "you have blocked this person";
        if (to.blocked.contains(me.key())) return "this person cannot be called";
        if (!me.friends.contains(to.key()) && !server.chat.sharePrivateGroup(me, to))
            return "you don't share a private group with this person";
        if (live(to) != null) return "this person is busy on another call";
        Deque<Long> times = rings.get(me.key() + "|" + to.key());
        long now = server.now();
        if (times != null) {
            while (!times.isEmpty() && now - times.peekFirst() >= RATE_MS) times.removeFirst();
            if (times.size() >= RATE_RINGS) return "you have rung this person several times - try again in a few minutes";
        }
        return null;
    }

    private void invite(Call c, User by, User to) {
        Part p = new Part(to.name, "INVITED");
        p.invitedBy = by.name;
        p.invitedAt = server.now();
        c.parts.put(to.key(), p);
        rings.computeIfAbsent(by.key() + "|" + to.key(), k -> new ArrayDeque<>()).addLast(p.invitedAt);
    }

    /** Invitations past their ring time become MISSED. */
    private void expire() {
        long now = server.now();
        for (Call c : calls.values()) {
            if (c.ended) continue;
            boolean changed = false;
            for (Part p : c.parts.values()) {
                if (p.state.equals("INVITED") && now - p.invitedAt >= RING_MS) {
                    miss(p);
                    changed = true;
                }
            }
            if (changed) endIfAlone(c);
        }
    }

    /** Nobody left to talk to: no one ringing and fewer than two joined. */
    private void endIfAlone(Call c) {
        if (c.count("INVITED") == 0 && c.count("JOINED") < 2) end(c);
    }

    /** Ends the call; those still ringing missed it. */
    private void end(Call c) {
        c.ended = true;
        for (Part p : c.parts.values()) if (p.state.equals("INVITED")) miss(p);
    }

    private void miss(Part p) {
        p.state = "MISSED";
        missed.merge(p.name.toLowerCase(java.util.Locale.ROOT), 1, Integer::sum);
    }

    private static List<Object> people(Call c) {
        List<Object> out = new ArrayList<>();
        for (Part p : c.parts.values()) out.add(Json.obj("name", p.name, "state", p.state));
        return out;
    }
}
