/*
 * Checks the home screen under Robolectric. Each labelled entry must start the activity class
 * paired with it, the profile entry must appear only after sign-in and carry the user's name, and
 * the theme buttons must both write the "theme" preference and switch the app-wide night mode.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before public void host() { TestServer.start(); }

    /**
     * Waits until a view whose whole text is the label is shown, clicks it, and returns the intent
     * the activity's shadow recorded. getNextStartedActivity removes that intent, so each tap
     * reads only its own start.
     */
    private static Intent tap(Activity a, String label) {
        waitFor(label, () -> exact(root(a), label) != null);
        exact(root(a), label).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void entriesOpenTheirScreens() {
        Activity home = open(HomeActivity.class);
        String[][] entries = {{"Watch live", "ViewerActivity"}, {"Go live", "MainActivity"},
                {"Chats", "ChatListActivity"}, {"People", "PeopleActivity"},
                {"Notifications", "NotificationsActivity"}, {"Radio", "RadioActivity"},
                {"Settings", "SettingsActivity"}};
        // e[0] is the label to tap and e[1] the simple class name it must start; the label doubles
        // as the assertion message.
        for (String[] e : entries) {
            assertEquals(e[0], "com.zalvinix.broadcaster." + e[1], tap(home, e[0]).getComponent().getClassName());
        }
        // While signed out, exact() must find no visible view reading "My profile". A new
        // HomeActivity is opened after signIn, because this one was built signed out.
        assertNull("signed out: no profile entry", exact(root(home), "My profile"));
        String me = TestServer.name("home");
        TestServer.signIn(me);
        assertEquals(me, tap(open(HomeActivity.class), "My profile").getStringExtra(PersonProfileActivity.EXTRA_USER));
    }

    @Test public void themeChoiceIsSavedAndApplied() {
        Activity home = open(HomeActivity.class);
        exact(root(home), "Dark").performClick();
        // The choice is stored lowercase; the "" default makes a missing key fail the comparison.
        assertEquals("dark", TestServer.prefs().getString("theme", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        exact(root(home), "System").performClick();
        assertEquals("system", TestServer.prefs().getString("theme", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }
}
