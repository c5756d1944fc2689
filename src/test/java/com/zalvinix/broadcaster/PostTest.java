/*
 * Tests a wall post shown in PostActivity. It covers liking and unliking with the counter and the
 * server flag in step, commenting and replying with the comment count, and deleting a comment
 * while its reply stays. It also covers deleting one's own post, reporting another's, and a reader
 * the author has blocked. Accounts and posts are made through TestServer, and the screen is then
 * judged by the texts it shows.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A wall post (WallUi in PostActivity): likes, comments and replies, delete and report, a post opened alone. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    @Before public void host() { TestServer.start(); }

    /**
     * Passes the id as a Long, so Screens.intent stores a long extra under EXTRA_ID for the screen
     * to read.
     */
    private static PostActivity open(long id) { return Screens.open(PostActivity.class, PostActivity.EXTRA_ID, id); }

    /**
     * Reads the liked flag of the post as the token's user sees it. The UI check alone would not
     * prove the server stored the like.
     */
    private static boolean liked(long id, String token) {
        return get("/api/wall/one?id=" + id, token).optJSONObject("post").optBoolean("liked");
    }

    /**
     * The Send button is looked up among the input's siblings, so the comment field and the reply
     * field each send through their own button.
     */
    private static void send(EditText input, String text) {
        input.setText(text);
        text((View) input.getParent(), "Send").performClick();
    }

    @Test public void likeUnlikeCommentReplyAndDeleteAComment() {
        String ola = name("cola");
        account(ola);
        long id = wallPost(ola, "hello wall");
        String me = name("cme"), token = signIn(me);
        PostActivity a = open(id);
        View root = root(a);
        waitText(a, "No comments yet.");

        // The filled heart and count appear immediately, before the server answers. waitFor then
        // polls the server until it has recorded the like.
        exact(root, "♡ Like").performClick();
        assertEquals("♥ 1", text(root, "♥").getText().toString());
        waitFor("liked on the server", () -> liked(id, token));
        exact(root, "♥ 1").performClick();
        waitText(a, "♡ Like");
        waitFor("unliked on the server", () -> !liked(id, token));

        send(edit(root, "Write a comment..."), "first words");
        waitText(a, "💬 1 comment");
        // Reply opens a second input whose hint names the comment's author, here the signed-in
        // user.
        exact(root, "Reply").performClick();
        send(edit(root, "Reply to " + me), "an answer");
        waitText(a, "💬 2 comments");
        // After a reply the thread stays expanded, so the reply is on screen and the toggle reads
        // "Hide replies".
        assertTrue("the thread stays open", waitText(a, "an answer").isShown());
        assertNotNull(exact(root, "Hide replies"));

        ((View) waitText(a, "first words").getParent()).performLongClick();
        // Long-pressing the comment's container opens its list dialog. Deleting the parent leaves
        // a "Comment deleted" placeholder with its reply still shown, and the count drops from 2
        // to 1.
        item("Delete comment");
        waitText(a, "Comment deleted");
        assertTrue(text(root, "an answer").isShown());
        waitText(a, "💬 1 comment");
    }

    @Test public void deleteOwnPostAndReportAnothers() {
        String oli = name("doli");
        account(oli);
        long theirs = wallPost(oli, "their post");
        String me = name("dme"), token = signIn(me);
        long mine = wallPost(me, "my post");

        PostActivity a = open(mine);
        waitText(a, "my post");
        // The ⋯ menu offers Delete post on one's own post and Report post on someone else's.
        exact(root(a), "⋯").performClick();
        item("Delete post");
        waitDialog("Delete this post?");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("Post deleted");
        assertNull(text(root(a), "my post"));
        // A 404 for the deleted id shows the delete reached the server, not just the screen.
        assertEquals(404, Api.get(HOST, "/api/wall/one?id=" + mine, token).code);

        PostActivity b = open(theirs);
        waitText(b, "their post");
        exact(root(b), "⋯").performClick();
        item("Report post");
        waitDialog("Why are you reporting this post?");
        item("Spam");
        waitToast("Thanks - the admin will look at it");
    }

    @Test public void postOpenedAloneShowsItsCommentsAndABlockedReaderCannotComment() {
        String ivy = name("aivy"), me = name("ame");
        String ivyToken = account(ivy);
        long id = wallPost(ivy, "a post alone");
        post("/api/wall/comment", ivyToken, "post", String.valueOf(id), "parent", "0", "text", "my own words");
        signIn(me);
        // The author blocks the reader after posting and commenting. The reader still sees the
        // comment but gets a notice in place of the comment input.
        post("/api/wall/block", ivyToken, "u", me);
        PostActivity a = open(id);
        waitText(a, "my own words");
        waitText(a, "You can't comment on this post.");
        assertNull(edit(root(a), "Write a comment..."));

        post("/api/wall/delete", ivyToken, "id", String.valueOf(id));
        // Once the author deletes the post, a fresh screen for the same id shows the not-visible
        // message.
        waitText(open(id), "This post was deleted or is not visible to you.");
    }
}
