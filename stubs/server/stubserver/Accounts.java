/* Part of the stand-in server (see StubServer): accounts, sign-up codes, sessions, the channel pool,
 * the placeholder pictures, and the admin hooks /admin/notice, /admin/role, /admin/code. */
package stubserver;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class Accounts {
    static final int POOL_SIZE = 10;
    static final long TTL_HOURS = 48;
    private static final long HOUR = 3_600_000L;
    /** A sign-up waiting for its code lapses after this. */
    private static final long SIGNUP_MS = 30 * 60_000L;
    /** A claim with less than this left carries the warning. */
    private static final long WARN_MS = 12 * HOUR;
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.-]{1,24}");
    private static final Pattern CHANNEL = Pattern.compile("CHANNEL-\\d+");

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    /** Sign-ups waiting for their code, by lower-case username. */
    private final Map<String, Signup> signups = new HashMap<>();
    /** The last e-mail code sent to each lower-case username (the stand-in mailbox). */
    private final Map<String, String> sentCodes = new HashMap<>();

    private static final class Signup {
        String name, password, email, code;
        long ends;
    }

    Accounts(StubServer server) {
        this.server = server;
        server.route("POST /api/login", this::login);
        server.route("POST /api/register", this::register);
        server.route("POST /api/register/verify", this::verify);
        server.route("POST /api/register/resend", this::resend);
        server.route("GET /api/email", this::email);
        server.route("POST /api/email/start", this::emailStart);
        server.route("POST /api/email/confirm", this::emailConfirm);
        server.route("GET /api/me", r -> StubServer.Reply.json(200, account(r.me())));
        server.route("GET /api/pool", this::pool);
        server.route("POST /api/claim", this::claim);
        server.route("POST /api/release", this::release);
        server.route("POST /api/ack", r -> { r.me().notice = ""; return StubServer.Reply.ok(); });
        server.route("POST /api/logout", r -> { server.sessions.remove(r.token); return StubServer.Reply.ok(); });
        server.route("GET /api/profiles/avatar", this::picture);
        server.route("GET /api/profiles/picture", this::picture);
        server.route("POST /admin/notice", r -> { server.known(r.p("to")).notice = r.p("text"); return StubServer.Reply.ok(); });
        server.route("POST /admin/role", this::setRole);
        server.route("GET /admin/code", r -> {
            String c = sentCodes.get(r.p("u").toLowerCase(Locale.ROOT));
            if (c == null) throw new StubServer.Fail(404, "No code was sent to that user");
            return StubServer.Reply.ok("code", c);
        });
    }

    // ----- Sign-in and sign-up ---------------------------------------------------------

    private StubServer.Reply login(StubServer.Req r) {
        User u = server.user(r.p("username"));
        if (r.p("username").isEmpty() || r.p("password").isEmpty())
            throw new StubServer.Fail(400, "Enter a username and a password");
        if (u == null || !u.password.equals(r.params.get("password")))
            throw new StubServer.Fail(401, "Wrong username or password");
        return signedIn(u);
    }

    private StubServer.Reply register(StubServer.Req r) {
        String name = r.p("username");
        String password = r.params.get("password");
        if (name.isEmpty() || password == null || password.isEmpty())
            throw new StubServer.Fail(400, "Enter a username and a password");
        if (!NAME.matcher(name).matches())
            throw new StubServer.Fail(400, "A username has up to 24 letters, digits, '.', '-' or '_'");
        if (server.user(name) != null) throw new StubServer.Fail(409, "That username is taken");
        if ("guest".equals(r.p("type"))) {
            User u = new User(name, password, "GUEST", server.now());
            server.users.put(u.key(), u);
            return signedIn(u);
        }
        String email = r.p("email");
        if (!validEmail(email)) throw new StubServer.Fail(400, "Enter a valid email address");
        Signup s = new Signup();
        s.name = name;
        s.password = password;
        s.email = email;
        signups.put(name.toLowerCase(Locale.ROOT), s);
        sendCode(s);
        return StubServer.Reply.ok("verify", true, "username", name, "email", email);
    }

    private StubServer.Reply verify(StubServer.Req r) {
        Signup s = signup(r.p("username"));
        if (!s.code.equals(r.p("code"))) throw new StubServer.Fail(400, "That code is not right");
        signups.remove(s.name.toLowerCase(Locale.ROOT));
        if (server.user(s.name) != null) throw new StubServer.Fail(409, "That username is taken");
        User u = new User(s.name, s.password, "USER", server.now());
        u.email = s.email;
        server.users.put(u.key(), u);
        return signedIn(u);
    }

    private StubServer.Reply resend(StubServer.Req r) {
        Signup s = signup(r.p("username"));
        sendCode(s);
        return StubServer.Reply.ok("email", s.email);
    }

    /** The sign-up waiting for a code; 404 when there is none or it has lapsed. */
    private Signup signup(String name) {
        Signup s = signups.get(name.toLowerCase(Locale.ROOT));
        if (s == null || s.ends < server.now()) {
            signups.remove(name.toLowerCase(Locale.ROOT));
            throw new StubServer.Fail(404, "This sign-up has expired. Create the account again.");
        }
        return s;
    }

    private void sendCode(Signup s) {
        s.code = code(s.name, s.email);
        s.ends = server.now() + SIGNUP_MS;
    }

    /** Makes a 6-digit code, "mails" it (prints it) and keeps it for /admin/code. */
    private String code(String name, String email) {
        String c = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        sentCodes.put(name.toLowerCase(Locale.ROOT), c);
        System.out.println("[mail] code for " + name + " <" + email + ">: " + c);
        return c;
    }

    private static boolean validEmail(String e) {
        int at = e.indexOf('@');
        return at > 0 && e.indexOf('.', at) > at + 1 && !e.endsWith(".") && !e.contains(" ");
    }

    private StubServer.Reply signedIn(User u) {
        String token = hex(16);
        server.sessions.put(token, u);
        Map<String, Object> a = account(u);
        a.put("token", token);
        return StubServer.Reply.json(200, a);
    }

    // ----- E-mail of an existing account -------------------------------------------------

    private static boolean regular(User u) {
        return !"GUEST".equals(u.role) && !"ADMIN".equals(u.role);
    }

    private StubServer.Reply email(StubServer.Req r) {
        User u = r.me();
        boolean verified = !u.email.isEmpty();
        return StubServer.Reply.ok("verified", verified, "needed", regular(u) && !verified,
                "pending", u.pendingEmail);
    }

    private StubServer.Reply emailStart(StubServer.Req r) {
        User u = r.me();
        if (!regular(u)) throw new StubServer.Fail(403, "This account has no e-mail address");
        String email = r.p("email");
        if (!validEmail(email)) throw new StubServer.Fail(400, "Enter a valid email address");
        u.pendingEmail = email;
        u.code = code(u.name, email);
        return StubServer.Reply.ok("pending", email);
    }

    private StubServer.Reply emailConfirm(StubServer.Req r) {
        User u = r.me();
        if (u.pendingEmail.isEmpty()) throw new StubServer.Fail(404, "No address is waiting for a code");
        if (!u.code.equals(r.p("code"))) throw new StubServer.Fail(400, "That code is not right");
        u.email = u.pendingEmail;
        u.pendingEmail = "";
        u.code = "";
        return StubServer.Reply.ok("email", u.email);
    }

    // ----- The account object and the pool ---------------------------------------------

    Map<String, Object> account(User u) {
        expireClaims();
        Map<String, Object> a = Json.obj("username", u.name, "role", u.role);
        if (!u.channel.isEmpty()) {
            long left = u.claimEnds == 0 ? -1 : hoursLeft(u);
            a.put("claim", Json.obj("streamKey", u.streamKey, "channelId", u.channel, "hoursLeft", left,
                    "warning", u.claimEnds != 0 && u.claimEnds - server.now() < WARN_MS));
        }
        a.put("notice", u.notice);
        return a;
    }

    private long hoursLeft(User u) { return Math.max(0, (u.claimEnds - server.now() + HOUR - 1) / HOUR); }

    /** Claims that ran out without a broadcast go back to the pool (a channel on air keeps its claim). */
    private void expireClaims() {
        long now = server.now();
        for (User u : server.users.values()) {
            if (u.claimEnds != 0 && u.claimEnds <= now && !server.media.onAir(u.channel)) {
                u.channel = "";
                u.streamKey = "";
                u.claimEnds = 0;
            }
        }
    }

    /** The account holding a channel, or null. */
    private User holder(String channelId) {
        expireClaims();
        for (User u : server.users.values()) if (u.channel.equals(channelId)) return u;
        return null;
    }

    /** Whether key is the current stream key of the channel. */
    boolean validKey(String channelId, String key) {
        User u = holder(channelId);
        return u != null && u.streamKey.equals(key);
    }

    /** A broadcast on a claimed channel keeps the claim for another full TTL. */
    void used(String channelId) {
        User u = holder(channelId);
        if (u != null && u.claimEnds != 0) u.claimEnds = server.now() + TTL_HOURS * HOUR;
    }

    private static String poolId(int n) { return String.format(Locale.ROOT, "CHANNEL-%03d", n); }

    private StubServer.Reply pool(StubServer.Req r) {
        User me = r.me();
        List<Object> pool = new ArrayList<>();
        for (int n = 1; n <= POOL_SIZE; n++) {
            String id = poolId(n);
            User h = holder(id);
            Map<String, Object> ch = Json.obj("channelId", id, "status", h == null ? "FREE" : h == me ? "YOURS" : "TAKEN");
            if (h == me && me.claimEnds != 0) ch.put("hoursLeft", hoursLeft(me));
            pool.add(ch);
        }
        return StubServer.Reply.ok("ttlHours", TTL_HOURS, "pool", pool);
    }

    private StubServer.Reply claim(StubServer.Req r) {
        User me = r.me();
        String id = r.p("channel");
        if ("GUEST".equals(me.role))
            throw new StubServer.Fail(403, "Guest accounts cannot broadcast. Create a registered account.");
        if (!regular(me) || "BROADCASTER".equals(me.role))
            throw new StubServer.Fail(403, "This account's channel is set by the admin");
        expireClaims();
        if (!me.channel.isEmpty())
            throw new StubServer.Fail(409, "You already have " + me.channel + ". Release it first.");
        int n;
        try { n = Integer.parseInt(id.substring("CHANNEL-".length())); } catch (RuntimeException e) { n = 0; }
        if (n < 1 || n > POOL_SIZE || !id.equals(poolId(n))) throw new StubServer.Fail(404, "No such channel in the pool");
        if (holder(id) != null) throw new StubServer.Fail(409, id + " is taken. Pick another one.");
        me.channel = id;
        me.streamKey = newKey(id);
        me.claimEnds = server.now() + TTL_HOURS * HOUR;
        return StubServer.Reply.ok();
    }

    private StubServer.Reply release(StubServer.Req r) {
        User me = r.me();
        if ("BROADCASTER".equals(me.role)) throw new StubServer.Fail(403, "The admin assigned this channel");
        expireClaims();
        if (me.channel.isEmpty()) throw new StubServer.Fail(409, "You have no channel");
        server.media.drop(me.channel);
        me.channel = "";
        me.streamKey = "";
        me.claimEnds = 0;
        return StubServer.Reply.ok();
    }

    private String newKey(String channelId) { return channelId + "?token=" + hex(24); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }

    // ----- Pictures ----------------------------------------------------------------------

    /** A one-colour 64x64 PNG for a user who exists; the colour comes from the username. */
    private StubServer.Reply picture(StubServer.Req r) throws IOException {
        User u = server.known(r.p("u"));
        return StubServer.Reply.png(0x404040 | (u.key().hashCode() & 0xBFBFBF));
    }

    // ----- Admin hooks -------------------------------------------------------------------

    private StubServer.Reply setRole(StubServer.Req r) {
        User u = server.known(r.p("username"));
        String role = r.p("role").toUpperCase(Locale.ROOT);
        if ("BROADCASTER".equals(role)) {
            String id = r.p("channel");
            if (!CHANNEL.matcher(id).matches()) throw new StubServer.Fail(400, "A broadcaster needs a channel like CHANNEL-011");
            User h = holder(id);
            if (h != null && h != u) throw new StubServer.Fail(409, id + " is held by " + h.name);
            if (!id.equals(u.channel)) server.media.drop(u.channel);
            u.channel = id;
            u.streamKey = newKey(id);
            u.claimEnds = 0;
        } else {
            if (!"ADMIN".equals(role) && !"GUEST".equals(role)) role = "USER";
            // Only a regular account keeps a claimed channel.
            if ("BROADCASTER".equals(u.role) || !"USER".equals(role)) {
                server.media.drop(u.channel);
                u.channel = "";
                u.streamKey = "";
                u.claimEnds = 0;
            }
        }
        u.role = role;
        return StubServer.Reply.ok();
    }
}
