package com.zalvinix.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before public void host() { TestServer.start(); }

    /** The first visible view whose text is exactly this, or null. */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static Intent tap(Activity a, String label) {
        TextView t = find(a.getWindow().getDecorView(), label);
        assertNotNull(label, t);
        t.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void entriesOpenTheirScreens() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[][] entries = {{"Watch live", "ViewerActivity"}, {"Go live", "MainActivity"},
                {"Chats", "ChatListActivity"}, {"People", "PeopleActivity"},
                {"Notifications", "NotificationsActivity"}, {"Radio", "RadioActivity"},
                {"Settings", "SettingsActivity"}};
        for (String[] e : entries) {
            assertEquals(e[0], "com.zalvinix.broadcaster." + e[1], tap(home, e[0]).getComponent().getClassName());
        }
        assertNull("signed out: no profile entry", find(home.getWindow().getDecorView(), "My profile"));
    }

    @Test public void signedInShowsProfileAndMail() {
        String me = TestServer.name("home");
        TestServer.signIn(me);
        Api.post(TestServer.HOST, "/admin/mail", Api.form("to", me, "text", "Welcome"), null);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestServer.waitFor("mail count", () -> find(home.getWindow().getDecorView(), "1 unread") != null);
        Intent profile = tap(home, "My profile");
        assertEquals(me, profile.getStringExtra(PersonProfileActivity.EXTRA_USER));
        assertEquals(AdminMailActivity.class.getName(), tap(home, "Mail from the super-admin").getComponent().getClassName());
    }

    @Test public void themeChoiceIsSavedAndApplied() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        find(home.getWindow().getDecorView(), "Dark").performClick();
        assertEquals("dark", TestServer.prefs().getString("theme", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        find(home.getWindow().getDecorView(), "System").performClick();
        assertEquals("system", TestServer.prefs().getString("theme", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }
}
