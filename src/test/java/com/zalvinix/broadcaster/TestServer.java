package com.zalvinix.broadcaster;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the tests: the stand-in server in this JVM, the "host" preference, accounts, and waiting. */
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

    /** Idles the main looper until cond holds; fails after 15 s. */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Creates a confirmed regular account (password "secret1") through the API and returns its session token. */
    static String account(String username) {
        Api.Result r = Api.post(HOST, "/api/register", Api.form("username", username, "password", "secret1",
                "email", username + "@mail.test", "type", "chatter"), null);
        String code = Api.get(HOST, "/admin/code?u=" + username, null).json().optString("code");
        r = Api.post(HOST, "/api/register/verify", Api.form("username", username, "code", code), null);
        String token = r.json().optString("token");
        if (token.isEmpty()) fail("account " + username + ": " + r.code + " " + r.body);
        return token;
    }

    /** Creates an account and signs the app in as it (the session and account in the preferences). */
    static String signIn(String username) {
        String token = account(username);
        Account.apply(prefs(), me(token), token);
        return token;
    }

    static JSONObject me(String token) { return Api.get(HOST, "/api/me", token).json(); }
}
