/* Part of the stand-in server (see StubServer and Chat): groups, invitations, invite codes and moderation. */
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Groups {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** An invite code of one group. */
    static final class Invite {
        final String code, room;
        final int maxUses;
        final long expires;
        int uses;

        Invite(String code, String room, int maxUses, long expires) {
            this.code = code; this.room = room; this.maxUses = maxUses; this.expires = expires;
        }
    }

    private final StubServer server;
    private final Chat chat;
    /** Code -> invite, for every group. */
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextGroup = 1;

    Groups(StubServer server, Chat chat) {
        this.server = server;
        this.chat = chat;
        server.route("POST /api/chat/groups/create", this::create);
        server.route("GET /api/chat/groups/members", this::members);
        server.route("GET /api/chat/groups/muted", this::muted);
        server.route("GET /api/chat/groups/invites", this::inviteList);
        server.route("GET /api/chat/groups/banned", this::banned);
        server.route("POST /api/chat/groups/invite/create", this::inviteCreate);
        server.route("POST /api/chat/groups/invite/revoke", this::inviteRevoke);
        server.route("POST /api/chat/groups/invite/user", this::inviteUser);
        server.route("GET /api/chat/invite", this::lookUp);
        server.route("POST /api/chat/groups/join", this::join);
        server.route("GET /api/chat/invitations", this::invitations);
        server.route("POST /api/chat/invitations/accept", r -> answer(r, true));
        server.route("POST /api/chat/invitations/decline", r -> answer(r, false));
        server.route("POST /api/chat/groups/mute", this::mute);
        server.route("POST /api/chat/groups/unmute", this::unmute);
        server.route("POST /api/chat/groups/suspend", this::suspend);
        server.route("POST /api/chat/groups/reinstate", this::reinstate);
        server.route("POST /api/chat/groups/remove", this::remove);
        server.route("POST /api/chat/groups/rename", this::rename);
        server.route("POST /api/chat/groups/leave", this::leave);
        server.route("POST /api/chat/groups/delete", this::delete);
    }

    /** Ends the mutes and suspensions of the room whose time is up (a suspended member comes back). */
    static void expire(StubServer server, Chat.Room room) {
        long now = server.now();
        room.muted.values().removeIf(until -> until <= now);
        for (Iterator<Map.Entry<String, Long>> it = room.suspended.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            if (e.getValue() <= now) { room.members.add(e.getKey()); it.remove(); }
        }
    }

    // ---------- helpers ----------

    private static String title(StubServer.Req r) {
        String t = r.p("title");
        if (t.length() < 3 || t.length() > 30) throw new StubServer.Fail(400, "The group name must be 3 to 30 characters");
        return t;
    }

    /** A group the signed-in user is a member of. */
    private Chat.Room group(StubServer.Req r, User u) {
        Chat.Room room = chat.room(r.p("room"), u);
        if (room.channel()) throw new StubServer.Fail(400, "That is a channel's chat, not a group");
        return room;
    }

    /** A group the signed-in user owns. */
    private Chat.Room owned(StubServer.Req r, User u) {
        Chat.Room room = group(r, u);
        if (!u.name.equalsIgnoreCase(room.owner)) throw new StubServer.Fail(403, "Only the group admin can do that");
        return room;
    }

    /** The member named by "username" (not the owner) of a group the user owns. */
    private String target(StubServer.Req r, Chat.Room room, boolean member) {
        User t = server.user(r.p("username"));
        if (t == null) throw new StubServer.Fail(404, "There is no user called " + r.p("username"));
        if (t.name.equalsIgnoreCase(room.owner)) throw new StubServer.Fail(400, "The group admin cannot be changed like that");
        if (member && !room.members.contains(t.key())) throw new StubServer.Fail(404, t.name + " is not in this group");
        return t.key();
    }

    private long until(StubServer.Req r) {
        long hours = r.num("hours");
        return hours <= 0 ? Long.MAX_VALUE : server.now() + hours * 3_600_000L;
    }

    private Invite validInvite(String code) {
        Invite inv = invites.get(code.trim().toUpperCase(Locale.ROOT));
        if (inv == null || inv.uses >= inv.maxUses || inv.expires <= server.now() || !chat.rooms.containsKey(inv.room)) {
            throw new StubServer.Fail(404, "This invite code is not valid or has expired");
        }
        return inv;
    }

    private void admit(Chat.Room room, String key) {
        room.members.add(key);
        room.invited.remove(key);
        room.removed.remove(key);
        room.suspended.remove(key);
    }

    // ---------- groups ----------

    private StubServer.Reply create(StubServer.Req r) {
        User u = r.me();
        if ("GUEST".equals(u.role)) throw new StubServer.Fail(403, "Guests cannot create groups - create a registered account");
        String title = title(r);
        String id = "g-" + nextGroup++;
        Chat.Room room = new Chat.Room(id, title, u.name, "group", r.flag("private"), server.now());
        room.members.add(u.key());
        chat.rooms.put(id, room);
        return StubServer.Reply.ok("id", id, "title", title, "owner", u.name);
    }

    private StubServer.Reply members(StubServer.Req r) {
        User u = r.me();
        Chat.Room room = group(r, u);
        if (!room.priv) throw new StubServer.Fail(404, "A public group has no member list");
        long now = server.now();
        List<Object> out = new ArrayList<>();
        List<String> keys = new ArrayList<>(room.members);
        keys.remove(room.owner.toLowerCase(Locale.ROOT));
        keys.add(0, room.owner.toLowerCase(Locale.ROOT));
        for (String k : keys) {
            User m = server.user(k);
            if (m == null || !room.members.contains(k)) continue;
            boolean online = false;
            for (Chat.Room any : chat.rooms.values()) {
                Long seen = any.seen.get(k);
                online |= seen != null && now - seen <= Chat.ONLINE_MS;
            }
            out.add(Json.obj("name", m.name, "owner", m.name.equalsIgnoreCase(room.owner), "online", online, "role", m.role));
        }
        return StubServer.Reply.ok("owner", room.owner, "members", out);
    }

    private StubServer.Reply muted(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        List<Object> out = new ArrayList<>();
        for (String k : room.muted.keySet()) out.add(Json.obj("username", server.user(k).name));
        return StubServer.Reply.ok("muted", out);
    }

    private StubServer.Reply inviteList(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        List<Object> out = new ArrayList<>();
        for (Invite inv : invites.values()) {
            if (!inv.room.equals(room.id) || inv.uses >= inv.maxUses || inv.expires <= server.now()) continue;
            out.add(Json.obj("code", inv.code, "link", "vstream://join?code=" + inv.code, "uses", inv.uses,
                    "maxUses", inv.maxUses, "expires", inv.expires));
        }
        return StubServer.Reply.ok("invites", out);
    }

    private StubServer.Reply banned(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : room.suspended.entrySet()) {
            out.add(Json.obj("username", server.user(e.getKey()).name, "kind", "suspended",
                    "hoursLeft", e.getValue() == Long.MAX_VALUE ? null : chat.hoursLeft(e.getValue())));
        }
        for (String k : room.removed) out.add(Json.obj("username", server.user(k).name, "kind", "removed"));
        return StubServer.Reply.ok("banned", out);
    }

    // ---------- invitations ----------

    private StubServer.Reply inviteCreate(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        int uses = (int) Math.max(1, r.num("uses"));
        long days = Math.max(1, r.num("days"));
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                if (i == 5) sb.append('-');
                sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            code = sb.toString();
        } while (invites.containsKey(code));
        invites.put(code, new Invite(code, room.id, uses, server.now() + days * 86_400_000L));
        return StubServer.Reply.ok("code", code, "link", "vstream://join?code=" + code);
    }

    private StubServer.Reply inviteRevoke(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        Invite inv = invites.get(r.p("code").toUpperCase(Locale.ROOT));
        if (inv == null || !inv.room.equals(room.id)) throw new StubServer.Fail(404, "That invite does not exist any more");
        invites.remove(inv.code);
        return StubServer.Reply.ok();
    }

    private StubServer.Reply inviteUser(StubServer.Req r) {
        User u = r.me();
        Chat.Room room = owned(r, u);
        String t = target(r, room, false);
        if (room.members.contains(t)) throw new StubServer.Fail(409, server.user(t).name + " is already in this group");
        room.invited.put(t, u.name);
        return StubServer.Reply.ok();
    }

    /** The preview of a code; asks for no session. */
    private StubServer.Reply lookUp(StubServer.Req r) {
        Chat.Room room = chat.rooms.get(validInvite(r.p("code")).room);
        return StubServer.Reply.ok("title", room.title, "owner", room.owner, "members", room.members.size());
    }

    private StubServer.Reply join(StubServer.Req r) {
        User u = r.me();
        Invite inv = validInvite(r.p("code"));
        Chat.Room room = chat.rooms.get(inv.room);
        if (room.removed.contains(u.key())) {
            throw new StubServer.Fail(403, "You were removed from this group - ask the group admin to invite you by name");
        }
        if (room.suspended.containsKey(u.key())) throw new StubServer.Fail(403, "You are suspended from this group");
        if (!room.members.contains(u.key())) {
            inv.uses++;
            admit(room, u.key());
        }
        return StubServer.Reply.ok("room", room.id, "title", room.title);
    }

    private StubServer.Reply invitations(StubServer.Req r) {
        User u = r.me();
        List<Object> out = new ArrayList<>();
        for (Chat.Room room : chat.rooms.values()) {
            String from = room.invited.get(u.key());
            if (from != null) out.add(Json.obj("room", room.id, "title", room.title, "from", from));
        }
        return StubServer.Reply.ok("invitations", out);
    }

    private StubServer.Reply answer(StubServer.Req r, boolean accept) {
        User u = r.me();
        Chat.Room room = chat.rooms.get(r.p("room"));
        if (room == null || !room.invited.containsKey(u.key())) throw new StubServer.Fail(404, "This invitation is no longer valid");
        if (accept) admit(room, u.key());
        else room.invited.remove(u.key());
        return StubServer.Reply.ok();
    }

    // ---------- moderation ----------

    private StubServer.Reply mute(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        room.muted.put(target(r, room, true), until(r));
        return StubServer.Reply.ok();
    }

    private StubServer.Reply unmute(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        room.muted.remove(target(r, room, false));
        return StubServer.Reply.ok();
    }

    private StubServer.Reply suspend(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        String t = target(r, room, true);
        room.members.remove(t);
        room.suspended.put(t, until(r));
        return StubServer.Reply.ok();
    }

    private StubServer.Reply reinstate(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        String t = target(r, room, false);
        if (!room.suspended.containsKey(t) && !room.removed.contains(t)) {
            throw new StubServer.Fail(404, server.user(t).name + " is not suspended or removed");
        }
        admit(room, t);
        return StubServer.Reply.ok();
    }

    private StubServer.Reply remove(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        String t = target(r, room, false);
        if (!room.members.contains(t) && !room.suspended.containsKey(t)) {
            throw new StubServer.Fail(404, server.user(t).name + " is not in this group");
        }
        room.members.remove(t);
        room.suspended.remove(t);
        room.muted.remove(t);
        room.removed.add(t);
        return StubServer.Reply.ok();
    }

    private StubServer.Reply rename(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        room.title = title(r);
        return StubServer.Reply.ok("title", room.title);
    }

    private StubServer.Reply leave(StubServer.Req r) {
        User u = r.me();
        Chat.Room room = group(r, u);
        if (u.name.equalsIgnoreCase(room.owner)) {
            throw new StubServer.Fail(400, "The group admin cannot leave - delete the group instead");
        }
        if (!room.members.remove(u.key())) throw new StubServer.Fail(404, "You are not in this group");
        room.muted.remove(u.key());
        return StubServer.Reply.ok();
    }

    private StubServer.Reply delete(StubServer.Req r) {
        Chat.Room room = owned(r, r.me());
        chat.rooms.remove(room.id);
        invites.values().removeIf(inv -> inv.room.equals(room.id));
        return StubServer.Reply.ok();
    }
}
