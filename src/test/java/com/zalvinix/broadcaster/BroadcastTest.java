/*
 * Drives MainActivity's broadcast controls against the test server. The tests cover checking the
 * stream key, refusing a bad key, going live with a title, pause, camera switch and stop. They
 * also cover reconnecting after StubServer drops the stream, watch mode, and leaving for Home
 * while live. The server's /channels list is the outside check that a channel went live or came
 * off the air. status() reads the status line that most steps compare against. The @After hook
 * presses Stop on any activity still open, so a live stream does not carry over into the next
 * test.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.broadcaster;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Going live from MainActivity against the stand-in's stream port. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    private MainActivity m;

    @Before public void start() { TestServer.start(); }

    @After public void stop() { if (m != null && !m.isFinishing()) m.findViewById(R.id.stopBtn).performClick(); }

    private String status() { return ((TextView) m.findViewById(R.id.status)).getText().toString(); }

    private void click(int id) { m.findViewById(id).performClick(); }

    /**
     * Matches the raw JSON text, so it relies on the exact "channelId":"x" form with no spaces.
     */
    private static boolean listed(String ch) {
        return Api.get(TestServer.HOST, "/channels", null).body.contains("\"channelId\":\"" + ch + "\"");
    }

    /** MainActivity (from the intent) with the permissions granted, after its launch check of the server. */
    private void open(Intent i) {
        // Camera and microphone are granted up front, so MainActivity never stops at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        waitFor("server check", () -> status().equals("Server OK"));
    }

    private String goLive(String title) {
        // Element 0 of broadcaster(true) is the channel name. goLive then opens MainActivity
        // without an intent and sets only the title.
        String ch = broadcaster(true)[0];
        open(null);
        ((TextView) m.findViewById(R.id.title)).setText(title);
        click(R.id.startBtn);
        waitFor("live", () -> status().equals("LIVE"));
        return ch;
    }

    @Test public void goLiveWithTitle() {
        String[] bc = broadcaster(true);
        open(null);
        TextView key = m.findViewById(R.id.key);
        // An empty key must be caught on the device, so the status is checked right away with no
        // wait.
        key.setText("");
        click(R.id.startBtn);
        assertEquals("Enter the server address and stream key", status());
        // The channel name with a made-up token must be refused by the server. After the refusal
        // the screen must be ready to retry, with Start enabled and orientation unlocked.
        key.setText(bc[0] + "?token=" + "0".repeat(48));
        click(R.id.startBtn);
        waitFor("refused", () -> status().equals("Rejected by server (check the stream key)"));
        assertTrue(m.findViewById(R.id.startBtn).isEnabled() && m.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        key.setText(bc[1]);
        ((TextView) m.findViewById(R.id.title)).setText("Evening news");
        click(R.id.startBtn);
        waitFor("live", () -> status().equals("LIVE"));
        // The title has to reach the server and sit right after the channelId in the listing.
        assertTrue(Api.get(TestServer.HOST, "/channels", null).body
                .contains("{\"channelId\":\"" + bc[0] + "\",\"title\":\"Evening news\""));
        Intent svc = null;
        // Drains every started service and keeps the last one, which is then used as the intent to
        // start StreamService.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) svc = i;
        StreamService s = Robolectric.buildService(StreamService.class, svc).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The foreground notification names the channel being broadcast.
        assertEquals("Broadcasting on " + bc[0], n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void pauseResumeSwitchAndStop() {
        String ch = goLive("Cooking");
        click(R.id.pauseBtn);
        // Pause acts as a toggle; pressing it again goes back to LIVE.
        assertEquals("PAUSED (viewers see a black screen)", status());
        click(R.id.pauseBtn);
        assertEquals("LIVE", status());
        // Switching the camera must not change the live status.
        click(R.id.switchBtn);
        assertEquals("LIVE", status());
        click(R.id.stopBtn);
        assertEquals("Stopped", status());
        // Stop is checked on the device and on the server. The server drops the channel later,
        // hence waitFor.
        waitFor("off the list", () -> !listed(ch));
    }

    @Test public void droppedStreamReconnects() {
        String ch = goLive("Long show");
        // StubServer cuts the running stream to force the reconnect path.
        StubServer.running.dropStream(ch);
        waitFor("reconnecting", () -> status().startsWith("Reconnecting..."));
        // The reconnect message must not contain a dotted four-part address. The status itself is
        // the failure message.
        assertFalse(status(), status().matches(".*\\d+\\.\\d+\\.\\d+\\.\\d+.*"));
        waitFor("live again", () -> status().equals("LIVE") && listed(ch));
    }

    @Test public void watchModeMonitorsOwnChannel() {
        String ch = goLive("Mine");
        click(R.id.watchBtn);
        LinearLayout tiles = m.findViewById(R.id.tileRow);
        // Own tile text: channel, live marker, viewer count and a "(you)" tag; the title comes
        // first, as the next line checks.
        waitFor("own tile", () -> text(tiles, ch + "  \u25cf LIVE\n0 watching  (you)") != null);
        assertTrue(text(tiles, ch).getText().toString().startsWith("Mine\n"));
        // Tapping your own tile monitors it without sound.
        text(tiles, ch).performClick();
        assertEquals("Monitoring " + ch + " (silent)", ((TextView) m.findViewById(R.id.viewerNote)).getText().toString());
        click(R.id.watchBtn);
        assertEquals("Watch channels", ((TextView) m.findViewById(R.id.watchBtn)).getText().toString());
        // Leaving watch mode restores the button label and removes every tile.
        assertEquals(0, tiles.getChildCount());
    }

    @Test public void homeWhileLiveAsksFirst() {
        String ch = broadcaster(true)[0];
        HomeActivity home = Screens.open(HomeActivity.class);
        text(home, "Go live").performClick();
        Intent go = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), go.getComponent().getClassName());
        open(go);
        click(R.id.startBtn);
        waitFor("live", () -> status().equals("LIVE"));
        click(R.id.homeBtn);
        // Home while live asks first. Confirming must stop the stream, start Home and finish
        // MainActivity.
        waitDialog("You are live");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stopped", status());
        assertEquals(HomeActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
        waitFor("off the list", () -> !listed(ch));
    }
}
