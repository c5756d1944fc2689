/*
 * Opens MainActivity and SettingsActivity through Robolectric's full setup and checks their key
 * views. The host field must show the address that TestServer.start() wrote to the "host"
 * preference.
 */
package com.zalvinix.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The two layout screens open and hold their views. */
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    /**
     * The server must be running before the activities are built, because start() is what sets the
     * "host" preference they read.
     */
    @Before public void host() { TestServer.start(); }

    @Test public void mainAndSettingsOpen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // HOST is not always 127.0.0.1. It becomes 127.0.0.n when another JVM's server already
        // holds the lower addresses.
        assertEquals(TestServer.HOST, ((android.widget.EditText) main.findViewById(R.id.host)).getText().toString());
        assertNotNull(main.findViewById(R.id.startBtn));
        assertNotNull(main.findViewById(R.id.tileRow));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Sign in", ((Button) settings.findViewById(R.id.accSignIn)).getText().toString());
        assertNotNull(settings.findViewById(R.id.poolList));
    }
}
