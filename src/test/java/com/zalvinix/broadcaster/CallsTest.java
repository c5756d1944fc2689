package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.ChatUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Calls (issue 11) against the stand-in server, with two or more accounts. Both "phones" are this one app,
 * which is signed in as one account at a time: each test says whose phone the app is, and the other
 * accounts act through the API with their own tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static final String DOT = "  \u00b7  ";

    @Before public void setUp() {
        TestServer.start();
        // CallMonitor keeps the first Application it saw; each test gets a monitor on its own.
        Application app = RuntimeEnvironment.getApplication();
        Object old = ReflectionHelpers.getStaticField(CallMonitor.class, "instance");
        if (old != null) app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) old);
        ReflectionHelpers.setStaticField(CallMonitor.class, "instance", null);
        CallMonitor.install(app);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent i) {
        return Robolectric.buildActivity(screen, i).setup();
    }

    private static Intent intent(Class<?> screen, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int k = 0; k + 1 < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    /** A screen is on, so CallMonitor polls; waits until it has found the server's calls feature. */
    private static PeopleActivity callsOn() {
        PeopleActivity p = open(PeopleActivity.class, null).get();
        until("calls enabled", CallMonitor::callsEnabled);
        return p;
    }

    /** The app becomes this account's phone. */
    private static void phone(String user, String token) { Account.apply(TestServer.prefs(), TestServer.me(token), token); }

    /** The next screen started of that class (others started meanwhile are passed over). */
    private static Intent next(Class<?> screen) {
        ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
        until(screen.getSimpleName() + " started", () -> {
            for (Intent i; (i = sa.peekNextStartedActivity()) != null; sa.getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return true;
            }
            return false;
        });
        return sa.getNextStartedActivity();
    }

    private static View desc(View root, String d) {
        if (d.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = desc(((ViewGroup) root).getChildAt(i), d);
            if (v != null) return v;
        }
        return null;
    }

    private static View waitDesc(Activity a, String d) {
        until(d, () -> desc(root(a), d) != null);
        return desc(root(a), d);
    }

    private static PersonProfileActivity profile(String user) {
        return open(PersonProfileActivity.class, intent(PersonProfileActivity.class, PersonProfileActivity.EXTRA_USER, user)).get();
    }

    /** Opens the profile's menu (call, video, chat, block). */
    private static void profileMenu(PersonProfileActivity p) {
        View menu = waitDesc(p, "More: call, video, chat, block");
        until("menu shown", () -> menu.getVisibility() == View.VISIBLE);
        menu.performClick();
    }

    private static String start(String token, String to) {
        return post("/api/calls/start", token, "to", to, "video", "false").optJSONObject("call").optString("id");
    }

    // ---------- job 1 ----------

    @Test public void callsAreOfferedOnlyWhileSignedIn() {
        String bob = TestServer.name("bob"), bobTok = TestServer.account(bob);
        PeopleActivity out = open(PeopleActivity.class, null).get();
        waitText(out, "Sign in to see people.");
        PersonActions.show(out, TestServer.prefs(), bob, null);
        waitToast("Sign in to call " + bob + " or chat privately");
        assertFalse(CallStarter.enabled(TestServer.prefs()));

        String ann = TestServer.name("ann"), annTok = TestServer.signIn(ann);
        String room = group(annTok, "Duo", true, bobTok, bob);
        PeopleActivity people = callsOn();
        byHint(root(people), "Name, stage name").setText(bob);
        assertNotNull(waitDesc(people, "Video call " + bob));
        PersonActions.show(people, TestServer.prefs(), bob, null);
        assertEquals("Voice call", dialog().getListView().getAdapter().getItem(1));
        profileMenu(profile(bob));
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2).getTitle().toString().contains("Video call"));
        GroupInfoActivity info = open(GroupInfoActivity.class, intent(GroupInfoActivity.class, GroupInfoActivity.EXTRA_ROOM,
                room, GroupInfoActivity.EXTRA_TITLE, "Duo", GroupInfoActivity.EXTRA_OWNER, ann)).get();
        View callGroup = waitText(info, "Call people in this group");
        until("group call offered", () -> callGroup.getVisibility() == View.VISIBLE);
    }

    // ---------- job 2 ----------

    @Test public void callRingsAcceptJoinsBothAndHangUpEndsItForBoth() {
        String bob = TestServer.name("bob"), bobTok = TestServer.account(bob);
        String ann = TestServer.name("ann"), annTok = TestServer.signIn(ann);
        group(bobTok, "Pals", true, annTok, ann);
        // The app is Ann's phone: she calls Bob from People.
        PeopleActivity people = callsOn();
        byHint(root(people), "Name, stage name").setText(bob);
        waitDesc(people, "Voice call " + bob).performClick();
        Intent annIntent = next(CallActivity.class);
        ActivityController<CallActivity> annCall = open(CallActivity.class, annIntent);
        waitText(annCall.get(), "Voice call");
        waitText(annCall.get(), bob + DOT + "ringing");
        annCall.pause().stop().destroy();

        // The app is Bob's phone now: CallMonitor rings, and the ring tone plays.
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        phone(bob, bobTok);
        IncomingCallActivity ring = open(IncomingCallActivity.class, next(IncomingCallActivity.class)).get();
        assertNotNull(find(root(ring), "Incoming voice call"));
        assertNotNull(exact(root(ring), ann));
        assertNotNull(ReflectionHelpers.getStaticField(Ringer.class, "player"));
        find(root(ring), "Accept").performClick();
        ActivityController<CallActivity> bobCall = open(CallActivity.class, next(CallActivity.class));
        assertNull(ReflectionHelpers.getStaticField(Ringer.class, "player"));
        assertTrue(ring.isFinishing());
        waitText(bobCall.get(), ann + DOT + "joined");
        waitText(bobCall.get(), bob + " (you)" + DOT + "joined");
        bobCall.pause().stop();

        // Ann's phone again: her call screen shows Bob joined; she hangs up.
        phone(ann, annTok);
        CallActivity annAgain = open(CallActivity.class, annIntent).get();
        waitText(annAgain, bob + DOT + "joined");
        find(root(annAgain), "Hang up").performClick();
        until("Ann's screen closed", annAgain::isFinishing);

        // Bob's phone: his call screen sees the call has ended and closes.
        phone(bob, bobTok);
        bobCall.start().resume();
        until("Bob's screen closed", () -> bobCall.get().isFinishing());
        assertEquals("The call has ended", ShadowToast.getTextOfLatestToast());
    }

    // ---------- job 3 ----------

    @Test public void declineShowsOnTheCallersScreenAndTheCallEndsWhenNobodyIsLeft() {
        // The app is Ann's phone (the caller); Bob and Cy answer through the API.
        String bob = TestServer.name("bob"), bobTok = TestServer.account(bob);
        String cy = TestServer.name("cy"), cyTok = TestServer.account(cy);
        String ann = TestServer.name("ann"), annTok = TestServer.signIn(ann);
        group(annTok, "Trio", true, bobTok, bob, cyTok, cy);
        callsOn();
        profileMenu(profile(bob));
        menu("Voice call");
        Intent i = next(CallActivity.class);
        String id = i.getStringExtra("id");
        JSONObject added = post("/api/calls/add", annTok, "id", id, "to", cy);
        assertEquals(1, added.optJSONArray("added").length());
        CallActivity call = open(CallActivity.class, i).get();
        waitText(call, cy + DOT + "ringing");
        post("/api/calls/decline", bobTok, "id", id);
        waitText(call, bob + DOT + "declined");
        assertNotNull(find(root(call), cy + DOT + "ringing"));
        assertFalse(call.isFinishing());
        post("/api/calls/decline", cyTok, "id", id);
        until("caller's screen closed", call::isFinishing);
        assertEquals("The call has ended", ShadowToast.getTextOfLatestToast());
    }

    // ---------- job 4 ----------

    @Test public void ringingScreenClosesWhenTheCallerHangsUp() {
        // The app is Bob's phone (the callee); Ann calls and hangs up through the API.
        String ann = TestServer.name("ann"), annTok = TestServer.account(ann);
        String bob = TestServer.name("bob"), bobTok = TestServer.signIn(bob);
        group(annTok, "Pals", true, bobTok, bob);
        callsOn();
        String id = post("/api/calls/start", annTok, "to", bob, "video", "true").optJSONObject("call").optString("id");
        IncomingCallActivity ring = open(IncomingCallActivity.class, next(IncomingCallActivity.class)).get();
        assertNotNull(find(root(ring), "Incoming video call"));
        waitText(ring, "Ringing... ");
        assertFalse(ring.isFinishing());
        post("/api/calls/leave", annTok, "id", id);
        until("ring screen closed", ring::isFinishing);
    }

    // ---------- job 5 ----------

    @Test public void unansweredCallIsMissedAndHomeShowsTheCount() {
        // The app is Bob's phone (the callee); Ann calls through the API and nobody answers.
        String ann = TestServer.name("ann"), annTok = TestServer.account(ann);
        String bob = TestServer.name("bob"), bobTok = TestServer.signIn(bob);
        group(annTok, "Pals", true, bobTok, bob);
        String id = start(annTok, bob);
        StubServer.running.advance(31_000);
        HomeActivity home = open(HomeActivity.class, null).get();
        waitText(home, "1 missed call");
        JSONObject call = get("/api/calls/state?id=" + id, annTok).optJSONObject("call");
        assertTrue(call.optBoolean("ended"));
        assertEquals("MISSED", call.optJSONArray("participants").optJSONObject(1).optString("state"));
    }

    // ---------- job 6 ----------

    @Test public void groupCallFromGroupInfoNamesWhoWasNotRungAndTheCallScreenAddsMore() {
        // The app is Ann's phone (the caller, owner of the group); the others are accounts only.
        String[] names = new String[4], toks = new String[4];
        String[] bases = {"bob", "cy", "dee", "eve"};
        for (int k = 0; k < 4; k++) toks[k] = TestServer.account(names[k] = TestServer.name(bases[k]));
        String ann = TestServer.name("ann"), annTok = TestServer.signIn(ann);
        String room = group(annTok, "Crew", true, toks[0], names[0], toks[1], names[1], toks[2], names[2], toks[3], names[3]);
        post("/api/wall/block", toks[2], "u", ann);
        callsOn();
        GroupInfoActivity info = open(GroupInfoActivity.class, intent(GroupInfoActivity.class, GroupInfoActivity.EXTRA_ROOM,
                room, GroupInfoActivity.EXTRA_TITLE, "Crew", GroupInfoActivity.EXTRA_OWNER, ann)).get();
        View callGroup = waitText(info, "Call people in this group");
        until("group call offered", () -> callGroup.getVisibility() == View.VISIBLE);
        callGroup.performClick();
        item("Voice call");
        waitDialog("Who do you want to call? (up to 7)");
        item(names[0]);
        item(names[1]);
        item(names[2]);
        button(AlertDialog.BUTTON_POSITIVE);
        waitToast("Not rung: " + names[2] + " (not available)");
        CallActivity call = open(CallActivity.class, next(CallActivity.class)).get();
        waitText(call, names[1] + DOT + "ringing");
        assertNull(find(root(call), names[2]));

        find(root(call), "Add people").performClick();
        waitDialog("Add people (up to 5)");
        item(names[3]);
        button(AlertDialog.BUTTON_POSITIVE);
        waitToast("Ringing " + names[3] + "...");
        waitText(call, names[3] + DOT + "ringing");
    }

    // ---------- job 7 ----------

    @Test public void callingSomeoneWithNoSharedPrivateGroupShowsTheServersReason() {
        // The app is Ann's phone.
        String zed = TestServer.name("zed");
        TestServer.account(zed);
        TestServer.signIn(TestServer.name("ann"));
        callsOn();
        profileMenu(profile(zed));
        menu("Voice call");
        waitToast("you don't share a private group with this person");
    }

    // ---------- the server's rules ----------

    @Test public void serverRefusesWithTheTextsTheAppMatches() {
        String[] n = new String[5], t = new String[5];
        String[] bases = {"ann", "bob", "cy", "dee", "eve"};
        for (int k = 0; k < 5; k++) t[k] = TestServer.account(n[k] = TestServer.name(bases[k]));
        group(t[0], "Five", true, t[1], n[1], t[2], n[2], t[3], n[3], t[4], n[4]);
        post("/api/wall/block", t[0], "u", n[2]);
        post("/api/wall/block", t[3], "u", n[0]);
        refused(t[0], "nobody" + n[0], 404, "no such user");
        refused(t[0], n[2], 403, "you have blocked this person");
        refused(t[0], n[3], 403, "this person cannot be called");
        // A friend needs no shared group.
        String zed = TestServer.name("zed");
        TestServer.account(zed);
        refused(t[0], zed, 403, "share a private group");
        post("/api/profiles/friends/add", t[0], "u", zed);
        post("/api/calls/leave", t[0], "id", start(t[0], zed));
        // Bob is in a call with Eve: busy for Ann; Eve is already in Bob's call.
        String bobCall = start(t[1], n[4]);
        post("/api/calls/accept", t[4], "id", bobCall);
        refused(t[0], n[1], 409, "this person is busy on another call");
        JSONObject add = post("/api/calls/add", t[1], "id", bobCall, "to", n[4] + ", " + n[0]);
        assertEquals(n[0], add.optJSONArray("added").optString(0));
        JSONArray skipped = add.optJSONArray("skipped");
        assertEquals(1, skipped.length());
        assertEquals("already in the call", skipped.optJSONObject(0).optString("reason"));
        // Ringing the same person again and again is refused for a while.
        post("/api/calls/leave", t[0], "id", start(t[0], zed));
        post("/api/calls/leave", t[0], "id", start(t[0], zed));
        refused(t[0], zed, 429, "several times");
    }

    private static void refused(String token, String to, int code, String text) {
        Api.Result r = Api.post(TestServer.HOST, "/api/calls/start", Api.form("to", to, "video", "false"), token);
        assertEquals(r.body, code, r.code);
        assertTrue(r.error(), r.error().contains(text));
    }
}
