/*
 * Part of the stand-in server (see StubServer): people, profiles, friends, blocks, walls, comments,
 * notifications, the home slider feed with its sponsored card, /admin/post, /admin/feed and post images.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Social {
    /** Posts per wall page. */
    static final int PAGE = 10;

    static final class Post {
        long id, created;
        User author;
        String text, imageUrl;
        boolean friendsOnly;
        final Set<String> likes = new LinkedHashSet<>();
        /** In the order written; replies point at their parent. */
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        long id, parent, created;
        User author;
        String text;
        boolean deleted;
    }

    static final class Note {
        String type, text;
        User actor;
        long created, post;
        boolean read;
    }

    static final class Ad {
        long id;
        String type, advertiser, headline, text, imageUrl, link, unitId;
        int views, clicks;
    }

    private final StubServer server;
    /** By id, oldest first. */
    final Map<Long, Post> posts = new LinkedHashMap<>();
    /** Each user's notifications (lower-case name), oldest first. */
    final Map<String, List<Note>> notes = new LinkedHashMap<>();
    /** Post reports: "reporter|post id|reason". */
    final List<String> reports = new ArrayList<>();
    private long nextPost = 1, nextComment = 1, nextAd = 1;
    boolean feedEnabled = true;
    int feedEvery = 20;
    Ad ad;

    Social(StubServer server) {
        this.server = server;

        server.route("GET /api/profiles/people", r -> {
            User me = r.me();
            String q = r.p("q").toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<>();
            // Newest accounts first, at most 50.
            for (User u : newestFirst()) {
                if (u == me || out.size() >= 50) continue;
                String hay = String.join("\n", u.name, u.stageName, fullName(u), u.country).toLowerCase(Locale.ROOT);
                if (hay.contains(q)) out.add(person(u));
            }
            return StubServer.Reply.ok("people", out);
        });
        server.route("GET /api/profiles/view", r -> {
            User me = r.me();
            User u = server.known(r.p("u"));
            Map<String, Object> o = person(u);
            List<Object> friends = new ArrayList<>();
            for (String f : u.friends) if (server.user(f) != null) friends.add(person(server.user(f)));
            o.put("friends", friends);
            o.put("isFriend", me.friends.contains(u.key()));
            o.put("me", me == u);
            return StubServer.Reply.json(200, o);
        });
        server.route("POST /api/profiles/friends/add", r -> {
            User me = r.me();
            User u = server.known(r.p("u"));
            if (u == me) throw new StubServer.Fail(400, "You can't add yourself.");
            if (me.friends.add(u.key())) {
                u.friends.add(me.key());
                note(u, "friend", me, "", 0);
            }
            return StubServer.Reply.ok();
        });
        server.route("POST /api/profiles/friends/remove", r -> {
            User me = r.me();
            User u = server.known(r.p("u"));
            me.friends.remove(u.key());
            u.friends.remove(me.key());
            return StubServer.Reply.ok();
        });

        server.route("GET /api/wall/blocked", r -> {
            List<Object> names = new ArrayList<>();
            for (String k : r.me().blocked) names.add(server.user(k) == null ? k : server.user(k).name);
            return StubServer.Reply.ok("blocked", names);
        });
        server.route("POST /api/wall/block", r -> {
            User me = r.me();
            User u = server.known(r.p("u"));
            if (u == me) throw new StubServer.Fail(400, "You can't block yourself.");
            me.blocked.add(u.key());
            return StubServer.Reply.ok();
        });
        server.route("POST /api/wall/unblock", r -> {
            r.me().blocked.remove(r.p("u").toLowerCase(Locale.ROOT));
            return StubServer.Reply.ok();
        });

        server.route("GET /api/wall/user", r -> {
            User me = r.me();
            User u = server.user(r.p("u"));
            if (u == null) throw new StubServer.Fail(400, "No such user.");
            long before = r.num("before");
            List<Post> mine = new ArrayList<>(posts.values());
            java.util.Collections.reverse(mine);
            List<Object> page = new ArrayList<>();
            long next = 0;
            boolean more = false;
            for (Post p : mine) {
                if (p.author != u || !visible(p, me) || (before > 0 && p.id >= before)) continue;
                if (page.size() == PAGE) { more = true; break; }
                page.add(json(p, me));
                next = p.id;
            }
            return StubServer.Reply.ok("posts", page, "more", more, "next", next);
        });
        server.route("GET /api/wall/one", r -> {
            User me = r.me();
            Post p = posts.get(r.num("id"));
            if (p == null || !visible(p, me)) {
                throw new StubServer.Fail(404, "This post was deleted or is not visible to you.");
            }
            return StubServer.Reply.ok("post", json(p, me));
        });
        server.route("GET /api/wall/comments", r -> {
            User me = r.me();
            Post p = post(r.num("post"), me);
            List<Object> out = new ArrayList<>();
            thread(p, 0, me, out);
            return StubServer.Reply.ok("count", count(p), "canComment", canComment(p, me), "comments", out);
        });
        server.route("POST /api/wall/comment", r -> {
            User me = r.me();
            Post p = post(r.num("post"), me);
            if (!canComment(p, me)) throw new StubServer.Fail(403, "You can't comment on this post.");
            String text = r.p("text");
            if (text.isEmpty()) throw new StubServer.Fail(400, "Write something first.");
            if (text.length() > 500) throw new StubServer.Fail(400, "Comments can be at most 500 characters.");
            long parentId = r.num("parent");
            Comment parent = parentId == 0 ? null : comment(p, parentId);
            if (parentId != 0 && (parent == null || parent.deleted)) {
                throw new StubServer.Fail(404, "That comment was deleted.");
            }
            Comment c = new Comment();
            c.id = nextComment++;
            c.parent = parentId;
            c.author = me;
            c.text = text;
            c.created = server.now();
            p.comments.add(c);
            if (parent != null && parent.author != me) note(parent.author, "reply", me, text, p.id);
            if (p.author != me && (parent == null || parent.author != p.author)) note(p.author, "comment", me, text, p.id);
            return StubServer.Reply.ok("id", c.id);
        });
        server.route("POST /api/wall/comment/delete", r -> {
            User me = r.me();
            long id = r.num("id");
            for (Post p : posts.values()) {
                Comment c = comment(p, id);
                if (c == null || c.deleted) continue;
                if (!canDelete(p, c, me)) throw new StubServer.Fail(403, "You can't delete this comment.");
                c.deleted = true;
                c.text = "";
                // A deleted comment stays only while replies hang under it.
                while (c != null && c.deleted && !hasReplies(p, c.id)) {
                    p.comments.remove(c);
                    c = c.parent == 0 ? null : comment(p, c.parent);
                }
                return StubServer.Reply.ok();
            }
            throw new StubServer.Fail(404, "That comment was already deleted.");
        });
        server.route("POST /api/wall/like", r -> {
            User me = r.me();
            Post p = post(r.num("id"), me);
            if (!r.flag("like")) p.likes.remove(me.key());
            else if (p.likes.add(me.key()) && p.author != me) note(p.author, "like", me, p.text, p.id);
            return StubServer.Reply.ok("likes", p.likes.size());
        });
        server.route("POST /api/wall/delete", r -> {
            User me = r.me();
            Post p = post(r.num("id"), me);
            if (p.author != me) throw new StubServer.Fail(403, "You can only delete your own posts.");
            posts.remove(p.id);
            return StubServer.Reply.ok();
        });
        server.route("POST /api/wall/report", r -> {
            User me = r.me();
            Post p = post(r.num("id"), me);
            reports.add(me.name + "|" + p.id + "|" + r.p("reason"));
            return StubServer.Reply.ok();
        });

        server.route("GET /api/notify/list", r -> {
            User me = r.me();
            long limit = r.num("limit") > 0 ? r.num("limit") : 100;
            List<Note> mine = notes.getOrDefault(me.key(), new ArrayList<>());
            List<Object> out = new ArrayList<>();
            for (int i = mine.size() - 1; i >= 0 && out.size() < limit; i--) {
                Note n = mine.get(i);
                out.add(Json.obj("type", n.type, "actor", n.actor.name, "stageName", n.actor.stageName,
                        "text", n.text, "created", n.created, "read", n.read, "post", n.post));
            }
            return StubServer.Reply.ok("items", out);
        });
        server.route("POST /api/notify/read", r -> {
            for (Note n : notes.getOrDefault(r.me().key(), new ArrayList<>())) n.read = true;
            return StubServer.Reply.ok();
        });

        server.route("GET /api/feed/slider", r -> {
            User me = r.me();
            List<Object> people = new ArrayList<>();
            for (User u : newestFirst()) {
                if (people.size() >= 10) break;
                if (u != me && !me.friends.contains(u.key()) && !me.blocked.contains(u.key())) people.add(person(u));
            }
            Map<String, Object> o = Json.obj("enabled", feedEnabled, "every", feedEvery, "people", people);
            if (ad != null) o.put("ad", adJson(ad));
            return StubServer.Reply.json(200, o);
        });
        server.route("POST /api/feed/ad/view", r -> {
            r.me();
            ad(r.num("id")).views++;
            return StubServer.Reply.ok();
        });
        server.route("POST /api/feed/ad/click", r -> {
            r.me();
            Ad a = ad(r.num("id"));
            a.clicks++;
            return StubServer.Reply.ok("link", a.link);
        });

        server.route("POST /admin/post", r -> {
            User u = server.known(r.p("author"));
            Post p = new Post();
            p.id = nextPost++;
            p.author = u;
            p.text = r.p("text");
            p.imageUrl = r.p("imageUrl");
            p.friendsOnly = r.flag("friendsOnly");
            p.created = server.now();
            posts.put(p.id, p);
            image(p.imageUrl);
            return StubServer.Reply.ok("id", p.id);
        });
        server.route("POST /admin/feed", r -> {
            feedEnabled = r.p("enabled").isEmpty() || r.flag("enabled");
            feedEvery = r.num("every") > 0 ? (int) r.num("every") : 20;
            ad = null;
            if (!r.p("type").isEmpty()) {
                ad = new Ad();
                ad.id = nextAd++;
                ad.type = r.p("type");
                ad.advertiser = r.p("advertiser");
                ad.headline = r.p("headline");
                ad.text = r.p("text");
                ad.imageUrl = r.p("imageUrl");
                ad.link = r.p("link");
                ad.unitId = r.p("unitId");
                image(ad.imageUrl);
            }
            return feedState();
        });
        // What the admin page shows of the feed: its settings and the sponsored card's counts.
        server.route("GET /admin/feed", r -> feedState());
    }

    private StubServer.Reply feedState() {
        Map<String, Object> o = Json.obj("enabled", feedEnabled, "every", feedEvery);
        if (ad != null) {
            Map<String, Object> a = adJson(ad);
            a.put("link", ad.link);
            a.put("views", ad.views);
            a.put("clicks", ad.clicks);
            o.put("ad", a);
        }
        return StubServer.Reply.json(200, o);
    }

    /** Serves a small PNG at an image path ("" = none). */
    private void image(String path) {
        // In this stub each image path answers with one plain one-colour placeholder PNG, whatever
        // picture the post or ad names, instead of the picture itself.
        if (path.startsWith("/")) server.route("GET " + path, r -> StubServer.Reply.png(0x9E9E9E));
    }

    private List<User> newestFirst() {
        List<User> all = new ArrayList<>(server.users.values());
        java.util.Collections.reverse(all);
        return all;
    }

    private Ad ad(long id) {
        if (ad == null || ad.id != id) throw new StubServer.Fail(404, "This ad has ended.");
        return ad;
    }

    /** A visible post, else 404. */
    private Post post(long id, User me) {
        Post p = posts.get(id);
        if (p == null || !visible(p, me)) throw new StubServer.Fail(404, "This post was deleted or is not visible to you.");
        return p;
    }

    private static Comment comment(Post p, long id) {
        for (Comment c : p.comments) if (c.id == id) return c;
        return null;
    }

    private static boolean hasReplies(Post p, long id) {
        for (Comment c : p.comments) if (c.parent == id) return true;
        return false;
    }

    private static boolean visible(Post p, User me) {
        return !p.friendsOnly || p.author == me || p.author.friends.contains(me.key());
    }

    private static boolean canComment(Post p, User me) { return !p.author.blocked.contains(me.key()); }

    private static boolean canDelete(Post p, Comment c, User me) {
        return c.author == me || p.author == me || "ADMIN".equals(me.role);
    }

    private static int count(Post p) {
        int n = 0;
        for (Comment c : p.comments) if (!c.deleted) n++;
        return n;
    }

    /** The comments under parent, each followed by its own replies: the display order. */
    private void thread(Post p, long parent, User me, List<Object> out) {
        for (Comment c : p.comments) {
            if (c.parent != parent) continue;
            int replies = 0;
            for (Comment k : p.comments) if (k.parent == c.id) replies++;
            out.add(Json.obj("id", c.id, "parent", c.parent, "author", c.deleted ? "" : c.author.name,
                    "stageName", c.deleted ? "" : c.author.stageName, "text", c.text, "deleted", c.deleted,
                    "canDelete", !c.deleted && canDelete(p, c, me), "created", c.created, "replies", replies));
            thread(p, c.id, me, out);
        }
    }

    private Map<String, Object> json(Post p, User me) {
        return Json.obj("id", p.id, "author", p.author.name, "stageName", p.author.stageName,
                "name", fullName(p.author), "country", p.author.country, "created", p.created,
                "friendsOnly", p.friendsOnly, "test", false, "text", p.text, "imageUrl", p.imageUrl,
                "liked", p.likes.contains(me.key()), "likes", p.likes.size(), "comments", count(p),
                "mine", p.author == me);
    }

    private static Map<String, Object> adJson(Ad a) {
        return Json.obj("id", a.id, "type", a.type, "advertiser", a.advertiser, "imageUrl", a.imageUrl,
                "headline", a.headline, "text", a.text, "unitId", a.unitId);
    }

    static String fullName(User u) { return (u.firstName + " " + u.lastName).trim(); }

    /** What a person card shows. */
    static Map<String, Object> person(User u) {
        return Json.obj("username", u.name, "stageName", u.stageName, "firstName", u.firstName,
                "lastName", u.lastName, "country", u.country, "color", u.color);
    }

    private void note(User to, String type, User actor, String text, long post) {
        Note n = new Note();
        n.type = type;
        n.actor = actor;
        n.text = text;
        n.post = post;
        n.created = server.now();
        notes.computeIfAbsent(to.key(), k -> new ArrayList<>()).add(n);
    }
}
