/*
 * Exercises voice and video calls with several accounts. The tests cover who is offered calls,
 * ringing, accepting, declining and hanging up. They also cover missed calls, group calls that
 * include people who cannot be rung, and server errors. Screens are built from the intents that
 * the UI or CallMonitor starts, found with next(). phone(token) and signIn set which account the
 * app is, and the other accounts act through the API. setUp installs a fresh CallMonitor for each
 * test, because the monitor lives in a static field.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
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

import androidx.appcompat.app.AlertDialog;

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

import java.util.Arrays;
import java.util.Map;

import stubserver.StubServer;

/**
 * Calls against the stand-in server, with two or more accounts. Both "phones" are this one app,
 * which is signed in as one account at a time: each test says whose phone the app is, and the other
 * accounts act through the API with their own tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Separator between a name and its call state in call-screen rows, as in name + DOT +
     * "ringing".
     */
    private static final String DOT = "  \u00b7  ";

    @Before public void setUp() {
        TestServer.start();
        // CallMonitor keeps the first Application it saw; each test gets a monitor on its own.
        Application app = RuntimeEnvironment.getApplication();
        // Any earlier monitor is unregistered from lifecycle callbacks first, or it would keep
        // reacting to this test's activities.
        Object old = ReflectionHelpers.getStaticField(CallMonitor.class, "instance");
        if (old != null) app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) old);
        // The static field is emptied before install(), so the monitor installed next is this
        // test's own.
        ReflectionHelpers.setStaticField(CallMonitor.class, "instance", null);
        CallMonitor.install(app);
    }

    private static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent i) {
        // setup() takes the screen through create, start and resume until it is visible.
        return Robolectric.buildActivity(screen, i).setup();
    }

    /** A screen is on, so CallMonitor polls; waits until it has found the server's calls feature. */
    private static PeopleActivity callsOn() {
        PeopleActivity p = open(PeopleActivity.class);
        waitFor("calls enabled", CallMonitor::callsEnabled);
        return p;
    }

    /** The next screen started of that class (others started meanwhile are passed over). */
    private static Intent next(Class<?> screen) {
        ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(screen.getSimpleName() + " started", () -> {
            // Peeks at each queued start. The loop step consumes any start of another class, so a
            // match is left at the head for the final getNextStartedActivity.
            for (Intent i; (i = sa.peekNextStartedActivity()) != null; sa.getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return true;
            }
            return false;
        });
        return sa.getNextStartedActivity();
    }

    private static PersonProfileActivity profile(String user) {
        return open(PersonProfileActivity.class, PersonProfileActivity.EXTRA_USER, user);
    }

    /** Opens the profile's menu (call, video, chat, block). */
    private static void profileMenu(PersonProfileActivity p) {
        waitDesc(p, "More: call, video, chat, block").performClick();
    }

    private static String ring(String token, String to) {
        // Starts a voice call from the token's account to "to" and returns the new call's id.
        return post("/api/calls/start", token, "to", to, "video", "false").optJSONObject("call").optString("id");
    }

    @Test public void callsAreOfferedOnlyWhileSignedIn() {
        String bob = name("bob"), bobTok = account(bob);
        PeopleActivity out = open(PeopleActivity.class);
        // While signed out, asking for a person's actions only shows a sign-in toast, and
        // CallStarter reports calls as disabled.
        PersonActions.show(out, prefs(), bob, null);
        waitToast("Sign in to call " + bob + " or chat privately");
        assertFalse(CallStarter.enabled(prefs()));

        String ann = name("ann"), annTok = signIn(ann);
        String room = group(annTok, "Duo", true, bobTok, bob);
        PeopleActivity people = callsOn();
        edit(root(people), "Name, stage name").setText(bob);
        assertNotNull(waitDesc(people, "Video call " + bob));
        PersonActions.show(people, prefs(), bob, null);
        // Once signed in, item 1 of the person's action list is the voice call.
        assertEquals("Voice call", dialog().getListView().getAdapter().getItem(1));
        profileMenu(profile(bob));
        // Menu item id 2 of the profile menu is the video call entry.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2).getTitle().toString().contains("Video call"));
        GroupInfoActivity info = open(GroupInfoActivity.class, GroupInfoActivity.EXTRA_ROOM,
                room, GroupInfoActivity.EXTRA_TITLE, "Duo", GroupInfoActivity.EXTRA_OWNER, ann);
        waitText(info, "Call people in this group");
    }

    @Test public void callRingsAcceptJoinsBothAndHangUpEndsItForBoth() {
        String bob = name("bob"), bobTok = account(bob);
        String ann = name("ann"), annTok = signIn(ann);
        group(bobTok, "Pals", true, annTok, ann);
        // The app is Ann's phone: she calls Bob from People.
        PeopleActivity people = callsOn();
        edit(root(people), "Name, stage name").setText(bob);
        // Ann rings Bob from the People search results; CallActivity is built from the intent this
        // starts.
        waitDesc(people, "Voice call " + bob).performClick();
        Intent annIntent = next(CallActivity.class);
        ActivityController<CallActivity> annCall = build(CallActivity.class, annIntent);
        waitText(annCall.get(), "Voice call");
        waitText(annCall.get(), bob + DOT + "ringing");
        // Ann's screen is taken down before the app becomes Bob's phone. Her intent is kept to
        // rebuild the screen later.
        annCall.pause().stop().destroy();

        // The app is Bob's phone now: CallMonitor rings, and the ring tone plays.
        Application app = RuntimeEnvironment.getApplication();
        // Registers the default ringtone as a playable 1000 ms source, so Ringer can prepare and
        // start it. Without this entry Ringer would catch the failure and stay silent.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        phone(bobTok);
        IncomingCallActivity ring = build(IncomingCallActivity.class, next(IncomingCallActivity.class)).get();
        assertNotNull(text(root(ring), "Incoming voice call"));
        assertNotNull(exact(root(ring), ann));
        // A non-null Ringer.player means the ring is playing. Accept must clear it and finish the
        // ring screen.
        assertNotNull(ReflectionHelpers.getStaticField(Ringer.class, "player"));
        text(root(ring), "Accept").performClick();
        ActivityController<CallActivity> bobCall = build(CallActivity.class, next(CallActivity.class));
        assertNull(ReflectionHelpers.getStaticField(Ringer.class, "player"));
        assertTrue(ring.isFinishing());
        waitText(bobCall.get(), ann + DOT + "joined");
        waitText(bobCall.get(), bob + " (you)" + DOT + "joined");
        // Bob's screen is paused and stopped but not destroyed, so it can be resumed later to
        // notice the call ending.
        bobCall.pause().stop();

        // Ann's phone again: her call screen shows Bob joined; she hangs up.
        phone(annTok);
        // Rebuilt from Ann's saved intent, under her account again.
        CallActivity annAgain = build(CallActivity.class, annIntent).get();
        waitText(annAgain, bob + DOT + "joined");
        text(root(annAgain), "Hang up").performClick();
        waitFor("Ann's screen closed", annAgain::isFinishing);

        // Bob's phone: his call screen sees the call has ended and closes.
        phone(bobTok);
        // Resumed under Bob's account, so the screen polls again and finds the call has ended.
        bobCall.start().resume();
        waitFor("Bob's screen closed", () -> bobCall.get().isFinishing());
        assertEquals("The call has ended", ShadowToast.getTextOfLatestToast());
    }

    @Test public void declineShowsOnTheCallersScreenAndTheCallEndsWhenNobodyIsLeft() {
        // The app is Ann's phone (the caller); Bob and Cy answer through the API.
        String bob = name("bob"), bobTok = account(bob);
        String cy = name("cy"), cyTok = account(cy);
        String ann = name("ann"), annTok = signIn(ann);
        group(annTok, "Trio", true, bobTok, bob, cyTok, cy);
        callsOn();
        profileMenu(profile(bob));
        menu("Voice call");
        Intent i = next(CallActivity.class);
        // The call id travels as the "id" extra of the CallActivity intent and drives the API
        // calls below.
        String id = i.getStringExtra("id");
        JSONObject added = post("/api/calls/add", annTok, "id", id, "to", cy);
        // Ann adds Cy through the API, and the reply must list exactly one person added.
        assertEquals(1, added.optJSONArray("added").length());
        CallActivity call = build(CallActivity.class, i).get();
        waitText(call, cy + DOT + "ringing");
        post("/api/calls/decline", bobTok, "id", id);
        // Bob declining is shown on the caller's screen. The call goes on while Cy is still
        // ringing, and it ends only once Cy also declines.
        waitText(call, bob + DOT + "declined");
        assertNotNull(text(root(call), cy + DOT + "ringing"));
        assertFalse(call.isFinishing());
        post("/api/calls/decline", cyTok, "id", id);
        waitFor("caller's screen closed", call::isFinishing);
        assertEquals("The call has ended", ShadowToast.getTextOfLatestToast());
    }

    @Test public void ringingScreenClosesWhenTheCallerHangsUp() {
        // The app is Bob's phone (the callee); Ann calls and hangs up through the API.
        String ann = name("ann"), annTok = account(ann);
        String bob = name("bob"), bobTok = signIn(bob);
        group(annTok, "Pals", true, bobTok, bob);
        callsOn();
        // video is "true" here, so the callee's screen must say video call.
        String id = post("/api/calls/start", annTok, "to", bob, "video", "true").optJSONObject("call").optString("id");
        IncomingCallActivity ring = build(IncomingCallActivity.class, next(IncomingCallActivity.class)).get();
        assertNotNull(text(root(ring), "Incoming video call"));
        waitText(ring, "Ringing... ");
        assertFalse(ring.isFinishing());
        // The caller leaving through the API must close the callee's ring screen.
        post("/api/calls/leave", annTok, "id", id);
        waitFor("ring screen closed", ring::isFinishing);
    }

    @Test public void unansweredCallIsMissedAndHomeShowsTheCount() {
        // The app is Bob's phone (the callee); Ann calls through the API and nobody answers.
        String ann = name("ann"), annTok = account(ann);
        String bob = name("bob"), bobTok = signIn(bob);
        group(annTok, "Pals", true, bobTok, bob);
        String id = ring(annTok, bob);
        // Moves StubServer's clock 31 seconds ahead, far enough for the unanswered call to count
        // as missed.
        StubServer.running.advance(31_000);
        HomeActivity home = open(HomeActivity.class);
        waitText(home, "1 missed call");
        JSONObject call = get("/api/calls/state?id=" + id, annTok).optJSONObject("call");
        assertTrue(call.optBoolean("ended"));
        // The participant at index 1 must end in the MISSED state, and the call itself is marked
        // ended.
        assertEquals("MISSED", call.optJSONArray("participants").optJSONObject(1).optString("state"));
    }

    @Test public void groupCallFromGroupInfoNamesWhoWasNotRungAndTheCallScreenAddsMore() {
        // The app is Ann's phone (the caller, owner of the group); the others are accounts only.
        String[] names = new String[4], toks = new String[4];
        String[] bases = {"bob", "cy", "dee", "eve"};
        // Four extra accounts. names[k] is set inside the call, so each token lines up with its
        // name.
        for (int k = 0; k < 4; k++) toks[k] = account(names[k] = name(bases[k]));
        String ann = name("ann"), annTok = signIn(ann);
        String room = group(annTok, "Crew", true, toks[0], names[0], toks[1], names[1], toks[2], names[2], toks[3], names[3]);
        // The third account blocks Ann. When she calls the group, that person is reported as not
        // available and never gets a row on the call screen.
        post("/api/wall/block", toks[2], "u", ann);
        callsOn();
        GroupInfoActivity info = open(GroupInfoActivity.class, GroupInfoActivity.EXTRA_ROOM,
                room, GroupInfoActivity.EXTRA_TITLE, "Crew", GroupInfoActivity.EXTRA_OWNER, ann);
        View callGroup = waitText(info, "Call people in this group");
        callGroup.performClick();
        item("Voice call");
        // The picker for a new call and the add dialog carry their own limits in their titles.
        waitDialog("Who do you want to call? (up to 7)");
        item(names[0]);
        item(names[1]);
        item(names[2]);
        button(AlertDialog.BUTTON_POSITIVE);
        waitToast("Not rung: " + names[2] + " (not available)");
        CallActivity call = build(CallActivity.class, next(CallActivity.class)).get();
        waitText(call, names[1] + DOT + "ringing");
        assertNull(text(root(call), names[2]));

        // Adding from the call screen rings the fourth account, which then shows as ringing in the
        // list.
        text(root(call), "Add people").performClick();
        waitDialog("Add people (up to 5)");
        item(names[3]);
        button(AlertDialog.BUTTON_POSITIVE);
        waitToast("Ringing " + names[3] + "...");
        waitText(call, names[3] + DOT + "ringing");
    }

    @Test public void groupCallWhoseAddRequestFailsNamesEveryoneNotRung() throws Exception {
        // The app is Ann's phone; the server answers her add request with an error.
        String[] names = new String[3], toks = new String[3];
        for (int k = 0; k < 3; k++) toks[k] = account(names[k] = name("p" + k));
        String ann = name("ann"), annTok = signIn(ann);
        String room = group(annTok, "Band", true, toks[0], names[0], toks[1], names[1], toks[2], names[2]);
        PeopleActivity people = callsOn();
        // Swaps a failing /api/calls/add handler into StubServer's route table. put returns the
        // old handler, which finally puts back for later tests.
        Map<String, StubServer.Handler> routes = ReflectionHelpers.getField(StubServer.running, "routes");
        StubServer.Handler add = routes.put("POST /api/calls/add", r -> { throw new IllegalStateException("add is down"); });
        try {
            // The toast must list names[1] and names[2] but not names[0], and the call screen must
            // still open with an id.
            CallStarter.callPeople(people, prefs(), Arrays.asList(names), false, room);
            waitToast("Not rung: " + names[1] + " (not available), " + names[2] + " (not available)");
            assertNotNull(next(CallActivity.class).getStringExtra("id"));
        } finally {
            routes.put("POST /api/calls/add", add);
        }
    }

    @Test public void callingSomeoneWithNoSharedPrivateGroupShowsTheServersReason() {
        // The app is Ann's phone.
        String zed = name("zed");
        // Zed is made as an account but shares no group with Ann. The call is refused and the
        // toast shows the server's reason text.
        account(zed);
        signIn(name("ann"));
        callsOn();
        profileMenu(profile(zed));
        menu("Voice call");
        waitToast("you don't share a private group with this person");
    }
}
