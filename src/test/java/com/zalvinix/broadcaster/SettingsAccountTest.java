package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.ScreenFind.button;
import static com.zalvinix.broadcaster.ScreenFind.dialog;
import static com.zalvinix.broadcaster.ScreenFind.root;
import static com.zalvinix.broadcaster.ScreenFind.text;
import static com.zalvinix.broadcaster.TestServer.prefs;
import static com.zalvinix.broadcaster.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The account jobs of issue 6 through SettingsActivity (and Home's e-mail prompt), and the pool rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    private SettingsActivity a;

    @Before public void start() { TestServer.start(); }

    private SettingsActivity open() { return a = Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    private String tv(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private void type(int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    private void click(int id) { a.findViewById(id).performClick(); }

    private static String code(String u) {
        return Api.get(TestServer.HOST, "/admin/code?u=" + u, null).json().optString("code");
    }

    @Test public void signInWithPassword() {
        String u = TestServer.name("sig");
        TestServer.account(u);
        open();
        click(R.id.accSignIn);
        assertEquals("Enter a username and a password", tv(R.id.accMessage));
        type(R.id.accUser, u);
        type(R.id.accPass, "wrong");
        click(R.id.accSignIn);
        waitFor("refusal", () -> tv(R.id.accMessage).equals("Wrong username or password"));
        type(R.id.accPass, "secret1");
        click(R.id.accSignIn);
        waitFor("signed in", () -> tv(R.id.accWho).equals("Signed in as " + u + " (member)"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.poolList).getVisibility());
    }

    @Test public void joinAsGuest() {
        open();
        type(R.id.accUser, TestServer.name("gst"));
        type(R.id.accPass, "pw");
        click(R.id.accGuest);
        waitFor("guest", () -> tv(R.id.accWho).endsWith("(guest)"));
        assertEquals("GUEST", prefs().getString("role", ""));
        assertEquals(View.GONE, a.findViewById(R.id.poolList).getVisibility());
    }

    @Test public void createAccountWithCode() {
        String u = TestServer.name("new");
        open();
        type(R.id.accUser, u);
        type(R.id.accPass, "pw1");
        click(R.id.accRegister);
        waitFor("e-mail dialog", () -> dialog("Create your account") != null);
        Dialog d = dialog("Create your account");
        ScreenFind.edit(root(d)).setText(u + "@mail.test");
        button(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("code dialog", () -> dialog("We sent a 6-digit code to " + u + "@mail.test") != null);
        Dialog c = dialog("Check your email");
        ScreenFind.edit(root(c)).setText("000000");
        button(c, DialogInterface.BUTTON_POSITIVE);
        waitFor("wrong code", () -> text(root(c), "That code is not right") != null);
        button(c, DialogInterface.BUTTON_NEUTRAL);
        waitFor("new code", () -> text(root(c), "A new code is on its way to " + u + "@mail.test.") != null);
        ScreenFind.edit(root(c)).setText(code(u));
        button(c, DialogInterface.BUTTON_POSITIVE);
        waitFor("signed in", () -> tv(R.id.accWho).equals("Signed in as " + u + " (member)"));
        assertFalse(c.isShowing());
        assertEquals("Welcome to Memoryq!", ShadowToast.getTextOfLatestToast());
    }

    @Test public void addEmailFromHomePrompt() {
        String u = TestServer.name("eml");
        Api.Result g = Api.post(TestServer.HOST, "/api/register", Api.form("username", u, "password", "pw", "type", "guest"), null);
        ScreenFind.admin("/admin/role", "username", u, "role", "USER");
        String token = g.json().optString("token");
        Account.apply(prefs(), TestServer.me(token), token);
        ReflectionHelpers.setStaticField(EmailVerify.class, "askedThisRun", false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("prompt", () -> dialog("Add your email address") != null);
        button(dialog("Add your email address"), DialogInterface.BUTTON_POSITIVE);
        waitFor("address dialog", () -> dialog("We send you a 6-digit code") != null);
        Dialog d = dialog("We send you a 6-digit code");
        ScreenFind.edit(root(d)).setText(u + "@mail.test");
        button(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("code dialog", () -> dialog("Check your email") != null);
        Dialog c = dialog("Check your email");
        ScreenFind.edit(root(c)).setText(code(u));
        button(c, DialogInterface.BUTTON_POSITIVE);
        waitFor("confirmed", () -> ("Email confirmed: " + u + "@mail.test").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Api.get(TestServer.HOST, "/api/email", token).json().optBoolean("verified"));
        assertNotNull(home);
    }

    @Test public void pickAndReleaseAChannel() {
        TestServer.signIn(TestServer.name("pool"));
        open();
        LinearLayout pool = a.findViewById(R.id.poolList);
        waitFor("pool", () -> pool.getChildCount() == 10 && text(pool, "Free") != null);
        TextView free = text(pool, "Free");
        String id = free.getText().toString().split(" ")[0];
        ((LinearLayout) free.getParent()).getChildAt(1).performClick();
        waitFor("claimed", () -> tv(R.id.claimText).startsWith("Your channel: " + id + " - 48 h left"));
        assertEquals("You are on " + id, ShadowToast.getTextOfLatestToast());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String key = ((TextView) main.findViewById(R.id.key)).getText().toString();
        assertTrue(key, key.matches(id + "\\?token=[0-9a-f]{48}"));
        assertEquals("Your channel: " + id, ((TextView) main.findViewById(R.id.channelLabel)).getText().toString());
        main.finish();
        click(R.id.releaseBtn);
        button(dialog("Release " + id + "?"), DialogInterface.BUTTON_POSITIVE);
        waitFor("released", () -> tv(R.id.claimText).startsWith("You have no channel yet")
                && text(pool, id + "     Free") != null);
        assertEquals("", prefs().getString("key", ""));
    }

    @Test public void noticeShowsAndOkDismissesIt() {
        String u = TestServer.name("ntc");
        String token = TestServer.signIn(u);
        ScreenFind.admin("/admin/notice", "to", u, "text", "Your channel moves tonight");
        open();
        waitFor("notice", () -> a.findViewById(R.id.noticeRow).getVisibility() == View.VISIBLE);
        assertEquals("Your channel moves tonight", tv(R.id.noticeText));
        click(R.id.noticeOk);
        assertEquals(View.GONE, a.findViewById(R.id.noticeRow).getVisibility());
        waitFor("acknowledged", () -> TestServer.me(token).optString("notice").isEmpty());
    }

    @Test public void saveHostAndTypedKey() {
        open();
        type(R.id.settingsHost, "127.0.0.1");
        type(R.id.settingsKey, "mykey");
        click(R.id.settingsSave);
        assertEquals("Saved. The key does not look like CHANNEL-001?token=... - check it", ShadowToast.getTextOfLatestToast());
        assertEquals("mykey", prefs().getString("key", ""));
        assertTrue(a.isFinishing());
        open();
        type(R.id.settingsKey, "CHANNEL-004?token=" + "ab".repeat(24));
        click(R.id.settingsSave);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test public void signOutClearsAccountAndManagedKey() {
        String u = TestServer.name("out");
        String token = TestServer.account(u);
        ScreenFind.admin("/admin/role", "username", u, "role", "BROADCASTER", "channel", "CHANNEL-" + (500 + (u.hashCode() & 255)));
        Account.apply(prefs(), TestServer.me(token), token);
        assertFalse(prefs().getString("key", "").isEmpty());
        open();
        waitFor("fixed channel", () -> tv(R.id.claimText).contains("(assigned by the admin)"));
        click(R.id.accSignOut);
        waitFor("signed out", () -> a.findViewById(R.id.accountOut).getVisibility() == View.VISIBLE);
        assertEquals("", prefs().getString("session", ""));
        assertEquals("", prefs().getString("key", ""));
        assertEquals(401, Api.get(TestServer.HOST, "/api/me", token).code);
    }

    @Test public void findServer() {
        open();
        type(R.id.settingsHost, "127.0.0.1");
        click(R.id.settingsFind);
        waitFor("found", () -> tv(R.id.settingsStatus).startsWith("Server: 127.0.0.1 (found automatically)"));
        type(R.id.settingsHost, "");
        prefs().edit().putString("host", "").apply();
        click(R.id.settingsFind);
        waitFor("not found", () -> tv(R.id.settingsStatus).startsWith("Cannot reach stream-host.example"));
    }

    @Test public void endedSessionSignsOut() {
        prefs().edit().putString("session", "no-such-token").putString("username", "x").apply();
        open();
        waitFor("signed out", () -> a.findViewById(R.id.accountOut).getVisibility() == View.VISIBLE);
        assertEquals("", prefs().getString("session", ""));
    }

    @Test public void poolRules() {
        String t1 = TestServer.account(TestServer.name("r1")), t2 = TestServer.account(TestServer.name("r2"));
        Api.Result free = Api.get(TestServer.HOST, "/api/pool", t1);
        String id = null;
        for (int i = 0; id == null; i++) {
            org.json.JSONObject ch = free.json().optJSONArray("pool").optJSONObject(i);
            if ("FREE".equals(ch.optString("status"))) id = ch.optString("channelId");
        }
        assertEquals(200, Api.post(TestServer.HOST, "/api/claim", Api.form("channel", id), t1).code);
        Api.Result taken = Api.post(TestServer.HOST, "/api/claim", Api.form("channel", id), t2);
        assertEquals(id + " is taken. Pick another one.", taken.error());
        assertEquals(409, Api.post(TestServer.HOST, "/api/claim", Api.form("channel", "CHANNEL-010"), t1).code);
        StubServer.running.advance(49L * 3_600_000L);
        assertFalse(TestServer.me(t1).has("claim"));
        assertEquals(200, Api.post(TestServer.HOST, "/api/claim", Api.form("channel", id), t2).code);
        assertEquals(409, Api.post(TestServer.HOST, "/api/release", "", t1).code);
        assertEquals(200, Api.post(TestServer.HOST, "/api/release", "", t2).code);
    }
}
