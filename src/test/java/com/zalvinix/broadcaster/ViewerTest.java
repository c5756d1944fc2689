package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.ScreenFind.text;
import static com.zalvinix.broadcaster.ScreenFind.tick;
import static com.zalvinix.broadcaster.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Watching in ViewerActivity (issue 7 job 6); the channel is put on air straight on the stream port. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Before public void start() { TestServer.start(); }

    /** A broadcaster's connection on the stream port, on air with the title (closing it ends the broadcast). */
    static Socket publish(String key, String title) throws IOException {
        Socket s = new Socket(TestServer.HOST, 1935);
        s.getOutputStream().write(("PUBLISH /live/" + key + "&title=" + title + "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("OK", new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
        return s;
    }

    @Test public void watchAChannel() throws IOException {
        String[] bc = BroadcastTest.broadcaster(false);
        Socket live = publish(bc[1], "Quiz+night");
        ViewerActivity v = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        TextView status = v.findViewById(R.id.status);
        LinearLayout tiles = v.findViewById(R.id.tileList);
        waitFor("tile", () -> { tick(1000); return text(tiles, "Quiz night\n" + bc[0] + "   \u25CF LIVE   0 watching") != null; });
        text(tiles, bc[0]).performClick();
        assertEquals("Watching " + bc[0], status.getText().toString());
        waitFor("counted", () -> { tick(1000); return text(tiles, bc[0] + "   \u25CF LIVE   1 watching") != null; });
        text(v, "\uD83D\uDD0A").performClick();
        assertEquals("Unmute", text(v, "\uD83D\uDD07").getContentDescription());
        text(v, "■  Stop").performClick();
        assertEquals("Stopped", status.getText().toString());
        text(tiles, bc[0]).performClick();
        live.close();
        waitFor("ended", () -> { tick(1000); return status.getText().toString().equals(bc[0] + " has ended"); });
        v.findViewById(R.id.findBtn).performClick();
        waitFor("found", () -> status.getText().toString().equals("Server found"));
        assertFalse(text(v, "127.0.0.1") != null);
    }
}
