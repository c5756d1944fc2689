/*
 * Drives the notifications screen against the test server. A second account comments on, likes and
 * befriends the signed-in user's post through direct API calls. The test then checks each row's
 * wording, the unread background, where a tap on a row goes, and that reopening the screen shows
 * the row as read. The signed-out message is checked first.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notifications screen: what others did, unread tint, where a tap goes, read marks. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Before public void host() { TestServer.start(); }

    /**
     * Climbs two levels from a row's text view to the clickable row that holds the unread
     * background; this depends on that exact nesting depth.
     */
    private static View row(View text) { return (View) text.getParent().getParent(); }

    @Test public void commentLikeAndFriendShowUnreadAndOpenThePostOrTheProfile() {
        waitText(open(NotificationsActivity.class), "Sign in to see notifications.");
        String me = name("nme");
        signIn(me);
        long id = wallPost(me, "note me");
        String oz = name("noz"), ozToken = account(oz);
        // API form fields are strings, so the long post id is converted once and reused for the
        // comment and the like.
        String post = String.valueOf(id);
        post("/api/wall/comment", ozToken, "post", post, "parent", "0", "text", "nice one");
        post("/api/wall/like", ozToken, "id", post, "like", "true");
        post("/api/profiles/friends/add", ozToken, "u", me);

        NotificationsActivity a = open(NotificationsActivity.class);
        View comment = row(waitText(a, oz + " commented on your post: “nice one”"));
        assertNotNull(text(root(a), oz + " liked your post: “note me”"));
        View friend = row(text(root(a), oz + " added you as a friend"));
        // An unread row's background is a ColorDrawable of this ARGB value; the cast fails if the
        // row uses any other drawable type.
        assertEquals(0xFFE3F2FD, ((ColorDrawable) comment.getBackground()).getColor());

        comment.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getLongExtra(PostActivity.EXTRA_ID, 0));
        friend.performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(oz, i.getStringExtra(PersonProfileActivity.EXTRA_USER));

        // Only a fresh screen shows the read state: the friend row that was tinted before now has
        // no background at all.
        NotificationsActivity again = open(NotificationsActivity.class);
        assertNull("read now", row(waitText(again, oz + " added you as a friend")).getBackground());
    }
}
