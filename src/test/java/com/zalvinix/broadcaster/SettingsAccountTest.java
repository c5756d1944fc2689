/*
 * Tests SettingsActivity's account and server parts. It covers password sign-in with its error
 * messages, joining as a guest, and registering with an e-mailed code, including a wrong code and
 * a resend. It also covers Home's prompt to add an e-mail, claiming and releasing a pool channel,
 * an admin notice, saving host and key, signing out, finding the server, and an ended session.
 * open() stores the activity in a, which the small helpers then read, type into and click by view
 * id.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.mailCode;
import static com.zalvinix.broadcaster.TestServer.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The account and server settings through SettingsActivity (and Home's e-mail prompt). */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    /**
     * The activity last opened. tv, type and click all act on it, so open() must run before them.
     */
    private SettingsActivity a;

    @Before public void start() { TestServer.start(); }

    private SettingsActivity open() { return a = Screens.open(SettingsActivity.class); }

    private String tv(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Sets the text directly with setText, without key events.
     */
    private void type(int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    private void click(int id) { a.findViewById(id).performClick(); }

    @Test public void signInWithPassword() {
        String u = TestServer.name("sig");
        TestServer.account(u);
        open();
        click(R.id.accSignIn);
        // Empty fields are refused at once, with no server call, so no wait is needed here.
        assertEquals("Enter a username and a password", tv(R.id.accMessage));
        type(R.id.accUser, u);
        type(R.id.accPass, "wrong");
        click(R.id.accSignIn);
        // The wrong-password refusal and the sign-in both depend on server replies, so they are
        // waited for; a signed-in member then sees the channel pool list.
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
        // A guest's role is stored as "GUEST", and guests get no pool list.
        assertEquals("GUEST", prefs().getString("role", ""));
        assertEquals(View.GONE, a.findViewById(R.id.poolList).getVisibility());
    }

    @Test public void createAccountWithCode() {
        String u = TestServer.name("new");
        open();
        type(R.id.accUser, u);
        type(R.id.accPass, "pw1");
        // Register asks for an e-mail address in one dialog, then for the code in a second dialog,
        // c.
        click(R.id.accRegister);
        waitDialog("Create your account");
        Screens.type(u + "@mail.test");
        button(DialogInterface.BUTTON_POSITIVE);
        Dialog c = waitDialog("We sent a 6-digit code to " + u + "@mail.test");
        Screens.type("000000");
        button(DialogInterface.BUTTON_POSITIVE);
        // A wrong code keeps c open with an error line. Neutral asks for a new code, and mailCode
        // reads the code the server sent to u.
        waitFor("wrong code", () -> text(c.getWindow().getDecorView(), "That code is not right") != null);
        button(DialogInterface.BUTTON_NEUTRAL);
        waitDialog("A new code is on its way to " + u + "@mail.test.");
        Screens.type(mailCode(u));
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor("signed in", () -> tv(R.id.accWho).equals("Signed in as " + u + " (member)"));
        // The same dialog object c must close once the right code signs the user in.
        assertFalse(c.isShowing());
        assertEquals("Welcome to Memoryq!", ShadowToast.getTextOfLatestToast());
    }

    @Test public void addEmailFromHomePrompt() {
        String u = TestServer.name("eml");
        String token = TestServer.post("/api/register", null, "username", u, "password", "pw", "type", "guest").optString("token");
        TestServer.post("/admin/role", null, "username", u, "role", "USER");
        TestServer.phone(token);
        // EmailVerify's static askedThisRun is reset by reflection, so Home asks again even if an
        // earlier test in this process already showed the prompt.
        ReflectionHelpers.setStaticField(EmailVerify.class, "askedThisRun", false);
        Screens.open(HomeActivity.class);
        waitDialog("Add your email address");
        button(DialogInterface.BUTTON_POSITIVE);
        waitDialog("We send you a 6-digit code");
        Screens.type(u + "@mail.test");
        button(DialogInterface.BUTTON_POSITIVE);
        waitDialog("Check your email");
        Screens.type(mailCode(u));
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("Email confirmed: " + u + "@mail.test");
        assertTrue(TestServer.get("/api/email", token).optBoolean("verified"));
    }

    @Test public void pickAndReleaseAChannel() {
        TestServer.signIn(TestServer.name("pool"));
        open();
        LinearLayout pool = a.findViewById(R.id.poolList);
        // Waits for ten pool rows with at least one Free. A row's text starts with the channel id,
        // which split(" ")[0] extracts.
        waitFor("pool", () -> pool.getChildCount() == 10 && text(pool, "Free") != null);
        TextView free = text(pool, "Free");
        String id = free.getText().toString().split(" ")[0];
        ((LinearLayout) free.getParent()).getChildAt(1).performClick();
        // Clicking the second child of the free row claims the channel. The claim text then names
        // the id and a 48 h lease, and a toast confirms it.
        waitFor("claimed", () -> tv(R.id.claimText).startsWith("Your channel: " + id + " - 48 h left"));
        assertEquals("You are on " + id, ShadowToast.getTextOfLatestToast());
        MainActivity main = Screens.open(MainActivity.class);
        String key = ((TextView) main.findViewById(R.id.key)).getText().toString();
        // MainActivity shows the key as the channel id, then "?token=", then 48 lowercase hex
        // digits, alongside the same channel label.
        assertTrue(key, key.matches(id + "\\?token=[0-9a-f]{48}"));
        assertEquals("Your channel: " + id, ((TextView) main.findViewById(R.id.channelLabel)).getText().toString());
        main.finish();
        // Release asks for confirmation. Afterwards the row reads the id, five spaces and Free,
        // and the stored key is cleared.
        click(R.id.releaseBtn);
        waitDialog("Release " + id + "?");
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor("released", () -> tv(R.id.claimText).startsWith("You have no channel yet")
                && text(pool, id + "     Free") != null);
        assertEquals("", prefs().getString("key", ""));
    }

    @Test public void noticeShowsAndOkDismissesIt() {
        String u = TestServer.name("ntc");
        String token = TestServer.signIn(u);
        TestServer.post("/admin/notice", null, "to", u, "text", "Your channel moves tonight");
        open();
        // The notice row appears after a server fetch. OK hides it at once, while the
        // acknowledgement reaches the server later and empties the notice field of /api/me.
        waitFor("notice", () -> a.findViewById(R.id.noticeRow).getVisibility() == View.VISIBLE);
        assertEquals("Your channel moves tonight", tv(R.id.noticeText));
        click(R.id.noticeOk);
        assertEquals(View.GONE, a.findViewById(R.id.noticeRow).getVisibility());
        waitFor("acknowledged", () -> TestServer.me(token).optString("notice").isEmpty());
    }

    @Test public void saveHostAndTypedKey() {
        open();
        type(R.id.settingsHost, TestServer.HOST);
        type(R.id.settingsKey, "mykey");
        click(R.id.settingsSave);
        // A key not shaped like CHANNEL-001?token=... is still saved, with a warning, and the
        // screen finishes. The second save uses a well-formed key of 48 hex characters and gets a
        // plain "Saved".
        assertEquals("Saved. The key does not look like CHANNEL-001?token=... - check it", ShadowToast.getTextOfLatestToast());
        assertEquals("mykey", prefs().getString("key", ""));
        assertTrue(a.isFinishing());
        open();
        type(R.id.settingsKey, "CHANNEL-004?token=" + "ab".repeat(24));
        click(R.id.settingsSave);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test public void signOutClearsAccountAndManagedKey() {
        // broadcaster(true) leaves a session and a key in prefs. The claim text then marks the
        // channel as assigned by the admin.
        TestServer.broadcaster(true);
        String token = prefs().getString("session", "");
        assertFalse(prefs().getString("key", "").isEmpty());
        open();
        waitFor("fixed channel", () -> tv(R.id.claimText).contains("(assigned by the admin)"));
        click(R.id.accSignOut);
        waitFor("signed out", () -> a.findViewById(R.id.accountOut).getVisibility() == View.VISIBLE);
        assertEquals("", prefs().getString("session", ""));
        assertEquals("", prefs().getString("key", ""));
        // Signing out ends the session on the server too, so the old token now gets 401.
        assertEquals(401, Api.get(TestServer.HOST, "/api/me", token).code);
    }

    @Test public void findServer() {
        open();
        type(R.id.settingsHost, TestServer.HOST);
        click(R.id.settingsFind);
        // With the server's address typed in, Find reports it as found automatically. With both
        // the field and the stored host empty, the search fails and the status says it cannot
        // reach the host.
        waitFor("found", () -> tv(R.id.settingsStatus).startsWith("Server: " + TestServer.HOST + " (found automatically)"));
        type(R.id.settingsHost, "");
        prefs().edit().putString("host", "").apply();
        click(R.id.settingsFind);
        waitFor("not found", () -> tv(R.id.settingsStatus).startsWith("Cannot reach stream-host.example"));
    }

    @Test public void endedSessionSignsOut() {
        // An unknown stored session is detected when the screen opens, and the app signs out and
        // clears it.
        prefs().edit().putString("session", "no-such-token").putString("username", "x").apply();
        open();
        waitFor("signed out", () -> a.findViewById(R.id.accountOut).getVisibility() == View.VISIBLE);
        assertEquals("", prefs().getString("session", ""));
    }
}
