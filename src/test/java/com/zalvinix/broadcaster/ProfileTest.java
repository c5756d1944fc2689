/*
 * Tests PersonProfileActivity for another user: the card with handle and friends list, the Add
 * friend / Remove from friends toggle with the friend count, blocking and unblocking through the ⋮
 * menu, and a wall that pages its posts and hides a friends-only post from a stranger.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A person's profile: card, friends, the friend button, block from the menu, and the wall. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before public void host() { TestServer.start(); }

    /**
     * Opens the profile of the given username through EXTRA_USER.
     */
    private static PersonProfileActivity open(String user) {
        return Screens.open(PersonProfileActivity.class, PersonProfileActivity.EXTRA_USER, user);
    }

    @Test public void addAndRemoveFriendThenBlockAndUnblock() {
        String bea = name("fbea"), cal = name("fcal");
        account(bea);
        // cal befriends bea through the API, so bea's profile opens at Friends (1) listing cal.
        // Adding bea as the signed-in user raises the count to 2.
        post("/api/profiles/friends/add", account(cal), "u", bea);
        String mine = signIn(name("fme"));
        PersonProfileActivity a = open(bea);
        View root = root(a);
        waitText(a, "Friends (1)");
        assertNotNull(exact(root, "@" + bea));
        assertNotNull(exact(root, cal));

        exact(root, "Add friend").performClick();
        waitToast(bea + " added to your friends");
        waitText(a, "Friends (2)");
        waitText(a, "Remove from friends").performClick();
        waitToast(bea + " removed from your friends");
        waitText(a, "Add friend");

        exact(root, "⋮").performClick();
        menu("Block");
        waitDialog("Block " + bea + "?");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast(bea + " is blocked");
        // The server's block list for the signed-in user must hold bea as its first entry.
        assertEquals(bea, get("/api/wall/blocked", mine).optJSONArray("blocked").optString(0));
        // menuBlocked is a private activity field read by reflection. The menu offers Unblock only
        // once it turns true after the server call.
        waitFor("menu offers Unblock", () -> ReflectionHelpers.<Boolean>getField(a, "menuBlocked"));
        exact(root, "⋮").performClick();
        menu("Unblock");
        waitToast(bea + " is unblocked");
        assertEquals(0, get("/api/wall/blocked", mine).optJSONArray("blocked").length());
    }

    @Test public void wallShowsPostsAndMorePostsLoadsTheNextPage() {
        String wes = name("wwes");
        account(wes);
        // Eleven posts, post 0 to post 10. The first page reaches post 10 but not post 0, which
        // appears only after More posts loads the next page; the button is then gone.
        for (int i = 0; i <= 10; i++) wallPost(wes, "post " + i);
        // Posted through an admin endpoint with no token and friendsOnly set to true, so a
        // stranger's view must leave it out.
        post("/admin/post", null, "author", wes, "text", "for friends", "friendsOnly", "true");
        signIn(name("wme"));
        PersonProfileActivity a = open(wes);
        View root = root(a);
        waitText(a, "post 10");
        assertNull(text(root, "post 0"));
        assertNull("friends-only post hidden from a stranger", text(root, "for friends"));
        waitText(a, "More posts").performClick();
        waitText(a, "post 0");
        assertNull(text(root, "More posts"));
    }
}
