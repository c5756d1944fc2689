package com.zalvinix.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A wall post (WallUi in PostActivity): likes, comments and replies, delete and report, a post opened alone. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    @Before public void host() { TestServer.start(); }

    static long post(String author, String text) {
        return ChatUi.post("/admin/post", null, "author", author, "text", text).optLong("id");
    }

    static PostActivity open(long id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra(PostActivity.EXTRA_ID, id);
        return Robolectric.buildActivity(PostActivity.class, i).setup().get();
    }

    private static boolean liked(long id, String token) {
        return ChatUi.get("/api/wall/one?id=" + id, token).optJSONObject("post").optBoolean("liked");
    }

    private static void send(EditText input, String text) {
        input.setText(text);
        ChatUi.find((View) input.getParent(), "Send").performClick();
    }

    @Test public void likeUnlikeCommentReplyAndDeleteAComment() {
        String ola = TestServer.name("cola");
        TestServer.account(ola);
        long id = post(ola, "hello wall");
        String me = TestServer.name("cme"), token = TestServer.signIn(me);
        PostActivity a = open(id);
        View root = ChatUi.root(a);
        ChatUi.waitText(a, "No comments yet.");

        ChatUi.exact(root, "♡ Like").performClick();
        assertEquals("♥ 1", ChatUi.find(root, "♥").getText().toString());
        ChatUi.until("liked on the server", () -> liked(id, token));
        ChatUi.exact(root, "♥ 1").performClick();
        ChatUi.waitText(a, "♡ Like");
        ChatUi.until("unliked on the server", () -> !liked(id, token));

        send(ChatUi.byHint(root, "Write a comment..."), "first words");
        ChatUi.waitText(a, "💬 1 comment");
        ChatUi.exact(root, "Reply").performClick();
        send(ChatUi.byHint(root, "Reply to " + me), "an answer");
        ChatUi.waitText(a, "💬 2 comments");
        assertTrue("the thread stays open", ChatUi.waitText(a, "an answer").isShown());
        assertNotNull(ChatUi.exact(root, "Hide replies"));

        ((View) ChatUi.waitText(a, "first words").getParent()).performLongClick();
        ChatUi.item("Delete comment");
        ChatUi.waitText(a, "Comment deleted");
        assertTrue(ChatUi.find(root, "an answer").isShown());
        ChatUi.waitText(a, "💬 1 comment");
    }

    @Test public void deleteOwnPostAndReportAnothers() {
        String oli = TestServer.name("doli");
        TestServer.account(oli);
        long theirs = post(oli, "their post");
        String me = TestServer.name("dme"), token = TestServer.signIn(me);
        long mine = post(me, "my post");

        PostActivity a = open(mine);
        ChatUi.waitText(a, "my post");
        ChatUi.exact(ChatUi.root(a), "⋯").performClick();
        ChatUi.item("Delete post");
        ChatUi.waitDialog("Delete this post?");
        ChatUi.button(DialogInterface.BUTTON_POSITIVE);
        ChatUi.waitToast("Post deleted");
        assertNull(ChatUi.find(ChatUi.root(a), "my post"));
        assertEquals(404, Api.get(TestServer.HOST, "/api/wall/one?id=" + mine, token).code);

        PostActivity b = open(theirs);
        ChatUi.waitText(b, "their post");
        ChatUi.exact(ChatUi.root(b), "⋯").performClick();
        ChatUi.item("Report post");
        ChatUi.waitDialog("Why are you reporting this post?");
        ChatUi.item("Spam");
        ChatUi.waitToast("Thanks - the admin will look at it");
    }

    @Test public void postOpenedAloneShowsItsCommentsAndABlockedReaderCannotComment() {
        String ivy = TestServer.name("aivy"), me = TestServer.name("ame");
        String ivyToken = TestServer.account(ivy);
        long id = post(ivy, "a post alone");
        ChatUi.post("/api/wall/comment", ivyToken, "post", String.valueOf(id), "parent", "0", "text", "my own words");
        TestServer.signIn(me);
        ChatUi.post("/api/wall/block", ivyToken, "u", me);
        PostActivity a = open(id);
        ChatUi.waitText(a, "my own words");
        ChatUi.waitText(a, "You can't comment on this post.");
        assertNull(ChatUi.byHint(ChatUi.root(a), "Write a comment..."));

        ChatUi.post("/api/wall/delete", ivyToken, "id", String.valueOf(id));
        ChatUi.waitText(open(id), "This post was deleted or is not visible to you.");
    }
}
