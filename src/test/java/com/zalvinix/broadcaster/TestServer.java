package com.zalvinix.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/** Shared by the tests: the stand-in server in this JVM, the "host" preference, and other accounts' doings. */
final class TestServer {
    /** 127.0.0.1, or the next free loopback address while another JVM's server holds it. */
    static String HOST = "127.0.0.1";
    private static final AtomicInteger SEQ = new AtomicInteger();

    private TestServer() { }

    /** Starts the server once per JVM and points the app's "host" preference at it. */
    static StubServer start() {
        synchronized (TestServer.class) {
            if (StubServer.running == null) {
                for (int n = 1; StubServer.running == null; n++) {
                    HOST = "127.0.0." + n;
                    try { StubServer.start(HOST); } catch (java.net.BindException e) {
                        if (n == 40) throw new AssertionError("no free loopback address", e);
                    } catch (Exception e) { throw new AssertionError("server", e); }
                }
            }
        }
        prefs().edit().putString("host", HOST).apply();
        return StubServer.running;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("vstream", Context.MODE_PRIVATE);
    }

    /** A username no other test has used. */
    static String name(String base) { return base + SEQ.incrementAndGet() + Long.toString(System.nanoTime() % 100000, 36); }

    /** POSTs as the token's user (null: no session, as the admin hooks); fails unless 200. */
    static JSONObject post(String path, String token, String... kv) {
        Api.Result r = Api.post(HOST, path, Api.form(kv), token);
        if (r.code != 200) fail(path + ": " + r.code + " " + r.body);
        return r.json();
    }

    static int code(String path, String token, String... kv) { return Api.post(HOST, path, Api.form(kv), token).code; }

    static JSONObject get(String path, String token) { return Api.get(HOST, path, token).json(); }

    /** The e-mail code the server last sent to the user. */
    static String mailCode(String username) { return get("/admin/code?u=" + username, null).optString("code"); }

    /** Creates a confirmed regular account (password "secret1") and returns its session token. */
    static String account(String username) {
        post("/api/register", null, "username", username, "password", "secret1", "email", username + "@mail.test", "type", "chatter");
        String token = post("/api/register/verify", null, "username", username, "code", mailCode(username)).optString("token");
        if (token.isEmpty()) fail("account " + username);
        return token;
    }

    /** The app signs in as the token's account (the session and account in the preferences). */
    static void phone(String token) { Account.apply(prefs(), me(token), token); }

    /** Creates an account and signs the app in as it. */
    static String signIn(String username) {
        String token = account(username);
        phone(token);
        return token;
    }

    static JSONObject me(String token) { return get("/api/me", token); }

    /** A group owned by the token's user, with the given members (token, username pairs) already in it. */
    static String group(String ownerToken, String title, boolean priv, String... memberTokensAndNames) {
        String id = post("/api/chat/groups/create", ownerToken, "title", title, "private", String.valueOf(priv)).optString("id");
        for (int i = 0; i + 1 < memberTokensAndNames.length; i += 2) {
            post("/api/chat/groups/invite/user", ownerToken, "room", id, "username", memberTokensAndNames[i + 1]);
            post("/api/chat/invitations/accept", memberTokensAndNames[i], "room", id);
        }
        return id;
    }

    /** A wall post by the author, made with the admin hook; returns its id. */
    static long wallPost(String author, String text) {
        return post("/admin/post", null, "author", author, "text", text).optLong("id");
    }

    /** An account the admin made a BROADCASTER of a fixed channel of its own; returns {channel, key}. */
    static String[] broadcaster(boolean signIn) {
        String u = name("bc"), token = account(u), ch;
        do ch = "CHANNEL-" + (100 + (int) (Math.random() * 9000));
        while (code("/admin/role", null, "username", u, "role", "BROADCASTER", "channel", ch) != 200);
        if (signIn) phone(token);
        return new String[] {ch, me(token).optJSONObject("claim").optString("streamKey")};
    }

    /** A broadcaster's connection on the stream port, on air with the title (closing it ends the broadcast). */
    static Socket publish(String key, String title) throws IOException {
        Socket s = new Socket(HOST, 1935);
        s.getOutputStream().write(("PUBLISH /live/" + key + "&title=" + title + "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("OK", new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
        return s;
    }
}
