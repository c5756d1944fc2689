/*
 * One test walks a whole viewing session in ViewerActivity: the live tile, playing, mute, stop,
 * the end of the broadcast, server discovery and an unreachable host. The broadcaster goes on air
 * with a raw PUBLISH line on the stream port, and closing that socket ends the broadcast. Every UI
 * check waits on the tile list or the status text.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Socket;

/** Watching in ViewerActivity; the channel is put on air straight on the stream port. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Before public void start() { TestServer.start(); }

    @Test public void watchAChannel() throws IOException {
        // broadcaster(false) leaves the app signed out and returns {channel, key}.
        String[] bc = TestServer.broadcaster(false);
        // The title is sent form-encoded, so "Quiz+night" shows on the tile as "Quiz night".
        Socket live = TestServer.publish(bc[1], "Quiz+night");
        ViewerActivity v = open(ViewerActivity.class);
        TextView status = v.findViewById(R.id.status);
        LinearLayout tiles = v.findViewById(R.id.tileList);
        // Before anyone plays the channel, its tile counts 0 watching.
        waitText(tiles, "Quiz night\n" + bc[0] + "   \u25CF LIVE   0 watching");
        text(tiles, bc[0]).performClick();
        assertEquals("Watching " + bc[0], status.getText().toString());
        // Playing the channel raises the tile's count to 1 on a later refresh.
        waitText(tiles, bc[0] + "   \u25CF LIVE   1 watching");
        text(v, "\uD83D\uDD0A").performClick();
        // The speaker glyph changes to the muted glyph, and its content description becomes
        // "Unmute".
        assertEquals("Unmute", text(v, "\uD83D\uDD07").getContentDescription());
        text(v, "■  Stop").performClick();
        assertEquals("Stopped", status.getText().toString());
        // Plays the channel again, so that closing the publisher socket ends a broadcast that is
        // being watched.
        text(tiles, bc[0]).performClick();
        live.close();
        waitFor("ended", () -> status.getText().toString().equals(bc[0] + " has ended"));
        v.findViewById(R.id.findBtn).performClick();
        waitFor("found", () -> status.getText().toString().equals("Server found"));
        // errors with an address in them are shown through Mask.ips (nothing listens on 127.0.0.99)
        TestServer.prefs().edit().putString("host", "127.0.0.99").apply();
        // The status only changes after the app next uses the "host" preference, so the test waits
        // for it.
        waitFor("unreachable", () -> status.getText().toString().startsWith("Cannot reach server: "));
        assertFalse(status.getText().toString(), status.getText().toString().contains("127.0.0.99"));
    }
}
