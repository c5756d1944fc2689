/*
 * Checks mail from the super-admin end to end. A message posted to /admin/mail appears as an
 * unread count on Home. Tapping the count opens AdminMailActivity, opening the mail marks it read
 * on the server, and a reply is sent and stored.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Mail from the super-admin: the count on Home, the inbox, marking read and replying. */
@RunWith(RobolectricTestRunner.class)
public class AdminMailTest {
    /**
     * Runs before each test, so the test server is up before any screen opens.
     */
    @Before public void host() { TestServer.start(); }

    @Test public void mailShowsOnHomeIsReadAndAnswered() {
        String me = name("mo"), tok = signIn(me);
        post("/admin/mail", null, "to", me, "text", "Welcome aboard");
        HomeActivity home = open(HomeActivity.class);
        // The tap must start AdminMailActivity. started() returns that intent, and the intent is
        // then used to build the mail screen.
        waitText(home, "1 unread").performClick();
        Intent i = started(home);
        assertEquals(AdminMailActivity.class.getName(), i.getComponent().getClassName());

        AdminMailActivity a = Robolectric.buildActivity(AdminMailActivity.class, i).setup().get();
        waitText(a, "Welcome aboard");
        waitText(a, "Super-admin");
        assertEquals(View.VISIBLE, a.findViewById(R.id.amReplyRow).getVisibility());
        // The read state is polled, not checked once, because the screen marks the mail read on
        // its own schedule.
        waitFor("marked read", () -> get("/api/chat/adminmail", tok).optInt("unread") == 0);
        ((EditText) a.findViewById(R.id.amInput)).setText("Thanks!");
        a.findViewById(R.id.amSend).performClick();
        waitText(a.findViewById(R.id.amList), "Thanks!");
        JSONArray thread = get("/api/chat/adminmail", tok).optJSONArray("messages");
        // The thread holds two messages, the admin's welcome and the reply. The reply is not
        // fromAdmin. The locally cached unread count is back at 0, and the -1 default would expose
        // a missing key.
        assertEquals(2, thread.length());
        assertFalse(thread.optJSONObject(1).optBoolean("fromAdmin"));
        assertEquals(0, prefs().getInt("adminMailUnread", -1));
    }
}
