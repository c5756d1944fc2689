package com.zalvinix.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A person's profile: card, friends, the friend button, block from the menu, and the wall. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before public void host() { TestServer.start(); }

    static PersonProfileActivity open(String user) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PersonProfileActivity.class)
                .putExtra(PersonProfileActivity.EXTRA_USER, user);
        return Robolectric.buildActivity(PersonProfileActivity.class, i).setup().get();
    }

    @Test public void addAndRemoveFriendThenBlockAndUnblock() {
        String bea = TestServer.name("fbea"), cal = TestServer.name("fcal");
        TestServer.account(bea);
        ChatUi.post("/api/profiles/friends/add", TestServer.account(cal), "u", bea);
        String mine = TestServer.signIn(TestServer.name("fme"));
        PersonProfileActivity a = open(bea);
        View root = ChatUi.root(a);
        ChatUi.waitText(a, "Friends (1)");
        assertNotNull(ChatUi.exact(root, "@" + bea));
        assertNotNull(ChatUi.exact(root, cal));

        ChatUi.exact(root, "Add friend").performClick();
        ChatUi.waitToast(bea + " added to your friends");
        ChatUi.waitText(a, "Friends (2)");
        ChatUi.waitText(a, "Remove from friends").performClick();
        ChatUi.waitToast(bea + " removed from your friends");
        ChatUi.waitText(a, "Add friend");

        ChatUi.exact(root, "⋮").performClick();
        ChatUi.menu("Block");
        ChatUi.waitDialog("Block " + bea + "?");
        ChatUi.button(DialogInterface.BUTTON_POSITIVE);
        ChatUi.waitToast(bea + " is blocked");
        assertEquals(bea, ChatUi.get("/api/wall/blocked", mine).optJSONArray("blocked").optString(0));
        ChatUi.until("menu offers Unblock", () -> ReflectionHelpers.<Boolean>getField(a, "menuBlocked"));
        ChatUi.exact(root, "⋮").performClick();
        ChatUi.menu("Unblock");
        ChatUi.waitToast(bea + " is unblocked");
        assertEquals(0, ChatUi.get("/api/wall/blocked", mine).optJSONArray("blocked").length());
    }

    @Test public void wallShowsPostsAndMorePostsLoadsTheNextPage() {
        String wes = TestServer.name("wwes");
        TestServer.account(wes);
        for (int i = 0; i <= 10; i++) ChatUi.post("/admin/post", null, "author", wes, "text", "post " + i);
        ChatUi.post("/admin/post", null, "author", wes, "text", "for friends", "friendsOnly", "true");
        TestServer.signIn(TestServer.name("wme"));
        PersonProfileActivity a = open(wes);
        View root = ChatUi.root(a);
        ChatUi.waitText(a, "post 10");
        assertNull(ChatUi.find(root, "post 0"));
        assertNull("friends-only post hidden from a stranger", ChatUi.find(root, "for friends"));
        ChatUi.waitText(a, "More posts").performClick();
        ChatUi.waitText(a, "post 0");
        assertNull(ChatUi.find(root, "More posts"));
    }
}
