/*
 * Tests the radio. It covers the station screen started from Home, play, pause and stop reflected
 * in RadioPlayer's state, and the now-playing bar on other screens with its toggle, close and open
 * actions. It also checks that a live stream and the radio never play together, and the message
 * shown when the server cannot be reached. The stub server's clock is advanced to move a station
 * into or out of a talk slot, and RadioPlayer.stop after each test keeps playback from carrying
 * into the next.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.time.Duration;

import stubserver.StubServer;

/** The radio: the station screen, the bar on other screens, one media at a time. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    @Before public void start() { TestServer.start(); }

    @After public void off() { RadioPlayer.stop(); }

    /** RadioActivity with its stations loaded, the named one tapped. */
    private static RadioActivity play(String station) {
        RadioActivity r = open(RadioActivity.class);
        waitText(r, station).performClick();
        assertTrue(RadioPlayer.playing());
        return r;
    }

    /** The bar's text view on a screen (its parent holds the dot, the text, ■/▶ and ✕). */
    private static TextView bar(Activity a, String station) { return text(a.findViewById(android.R.id.content), station + "  ·  "); }

    /**
     * Returns child i of the bar's row. Index 2 is the ■/▶ toggle and index 3 the ✕ close, and the
     * tests rely on that order.
     */
    private static View control(TextView bar, int i) { return ((LinearLayout) bar.getParent()).getChildAt(i); }

    @Test public void radioFromHome() {
        HomeActivity home = open(HomeActivity.class);
        text(home, "Radio").performClick();
        assertEquals(RadioActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        RadioActivity r = play("Harbour FM");
        // Harbour FM is station 1; Stop below resets lastStationId to 0.
        assertEquals(1, RadioPlayer.lastStationId());
        waitFor("now playing", () -> {   // the reply read on each check, so a track change meanwhile does not matter
            JSONObject now = Api.get(TestServer.HOST, "/api/radio/now?station=1", null).json();
            return text(r, now.has("talk") ? "On the mic: " + now.optString("djName") : now.optJSONObject("now").optString("label")) != null;
        });
        assertTrue(text(r, "Morning Drive") != null);
        // Pause keeps the station so that Play resumes it, whereas Stop clears it.
        text(r, "Pause").performClick();
        assertFalse(RadioPlayer.playing());
        text(r, "Play").performClick();
        assertTrue(RadioPlayer.playing());
        text(r, "Stop").performClick();
        assertEquals(0, RadioPlayer.lastStationId());
    }

    @Test public void barOnOtherScreens() {
        // Steps the stub clock one minute at a time, at most 20 times, until station 2 is out of a
        // talk slot, so the bar first shows a track label.
        for (int i = 0; i < 20 && Api.get(TestServer.HOST, "/api/radio/now?station=2", null).body.contains("\"talk\""); i++)
            StubServer.running.advance(60_000); // out of a talk slot that earlier tests' clock moves reached
        play("Night Owl Jazz");
        SettingsActivity s = open(SettingsActivity.class);
        waitFor("now playing", () -> bar(s, "Night Owl Jazz") != null);
        JSONObject now = Api.get(TestServer.HOST, "/api/radio/now?station=2", null).json().optJSONObject("now");
        assertEquals("Night Owl Jazz  ·  " + now.optString("label"), bar(s, "Night Owl Jazz").getText().toString());
        // Now steps forward until station 2 is in a talk slot. Each check idles 15 s of app time
        // so the bar's refresh picks up the DJ line.
        for (int i = 0; i < 20 && !Api.get(TestServer.HOST, "/api/radio/now?station=2", null).body.contains("\"talk\""); i++)
            StubServer.running.advance(60_000);
        waitFor("talk", () -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); return bar(s, "Night Owl Jazz").getText().toString().endsWith("  ·  On the mic: Theo"); });
        TextView bar = bar(s, "Night Owl Jazz");
        // Pausing turns the toggle to ▶ and reveals ✕; resuming hides ✕ again.
        control(bar, 2).performClick();
        assertFalse(RadioPlayer.playing());
        assertEquals("▶", ((TextView) control(bar, 2)).getText().toString());
        assertEquals(View.VISIBLE, control(bar, 3).getVisibility());
        control(bar, 2).performClick();
        assertTrue(RadioPlayer.playing());
        assertEquals(View.GONE, control(bar, 3).getVisibility());
        // Tapping the bar's text opens RadioActivity. Pausing then shows ✕, and ✕ hides the whole
        // bar row.
        bar.performClick();
        assertEquals(RadioActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        control(bar, 2).performClick();
        control(bar, 3).performClick();
        assertEquals(View.GONE, ((View) bar.getParent()).getVisibility());
    }

    @Test public void oneMediaAtATime() throws Exception {
        // bc[0] is the name shown in the viewer's tile list and bc[1] is what publish uses.
        // try-with-resources closes the live socket when the test ends.
        String[] bc = TestServer.broadcaster(false);
        try (Socket live = TestServer.publish(bc[1], "Match")) {
            play("Morning Drive");
            ViewerActivity v = open(ViewerActivity.class);
            TextView status = v.findViewById(R.id.status);
            // Watching the tile stops the radio. The radio bar's toggle on the viewer screen then
            // resumes it, and the viewer reports Stopped.
            waitText(v.findViewById(R.id.tileList), bc[0]).performClick();
            assertEquals("Watching " + bc[0], status.getText().toString());
            assertFalse(RadioPlayer.playing());
            control(waitText(v.findViewById(android.R.id.content), "Morning Drive"), 2).performClick();
            assertTrue(RadioPlayer.playing());
            assertEquals("Stopped", status.getText().toString());
        }
    }

    @Test public void unreachableServer() {
        TestServer.prefs().edit().putString("host", "127.0.0.99").apply(); // nothing listens there
        // With nothing at that host, the station list cannot load and the screen shows this text
        // instead.
        waitText(open(RadioActivity.class), "Cannot reach the server");
    }
}
