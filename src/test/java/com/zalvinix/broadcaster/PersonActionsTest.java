/*
 * Tests person-to-person chat actions. Tapping bob's name in a group room opens a person dialog
 * whose Private chat item creates a two-person room and invites bob. The People screen then offers
 * that same room, and the room's menu blocks and unblocks him. A second test drives PeoplePicker:
 * members of the user's private chats are listed with online ones first, a name is typed when
 * there are none, and the user is signed out when the session is no longer valid. setUp creates
 * bob and signs in the user.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Private chats from a person's actions, blocking in them, and the people picker. */
@RunWith(RobolectricTestRunner.class)
public class PersonActionsTest {
    /**
     * Both names are fresh from name(). The tokens authenticate direct API calls, and meTok is
     * also the session the app uses.
     */
    private String me, meTok, bob, bobTok;

    @Before public void setUp() {
        TestServer.start();
        bob = name("bob");
        bobTok = account(bob);
        me = name("pat");
        meTok = signIn(me);
    }

    @Test public void privateChatCreatedThenReopenedAndBlockable() {
        String town = group(bobTok, "Town square", false);
        post("/api/chat/post", bobTok, "room", town, "text", "anyone here?", "reply", "0");
        // The room id returned by group() goes into the "room" extra the chat screen reads, with
        // its title and owner.
        ChatRoomActivity square = open(ChatRoomActivity.class, "room", town, "title", "Town square", "owner", bob);
        // The name is searched only inside the message panel. "View profile" merely confirms that
        // the person dialog is showing before its Private chat item is tapped.
        waitText(square.findViewById(R.id.panelMessages), bob).performClick();
        waitDialog("View profile");
        item("Private chat");
        waitToast(bob + " gets an invitation in their Chat window.");
        // started() waits for the launch and consumes the intent. Its extras name the new room, a
        // title joining both names, and the user as owner.
        Intent i = started(square);
        String dm = i.getStringExtra("room");
        assertEquals(me + " & " + bob, i.getStringExtra("title"));
        assertEquals(me, i.getStringExtra("owner"));
        // Bob must hold an invitation naming the new room; accepting it makes him a member before
        // the People search.
        assertTrue(get("/api/chat/invitations", bobTok).toString().contains(dm));
        post("/api/chat/invitations/accept", bobTok, "room", dm);

        PeopleActivity people = open(PeopleActivity.class);
        // Hints are matched by containment, so this shorter text finds the same search field
        // PeopleTest reaches with its longer hint.
        edit(root(people), "Name, stage name").setText(bob);
        // The private-chat button is found by content description and must reopen the existing
        // room id rather than create another.
        waitDesc(people, "Private chat with " + bob).performClick();
        assertEquals(dm, started(people).getStringExtra("room"));

        ChatRoomActivity chat = open(ChatRoomActivity.class, "room", dm, "title", me + " & " + bob, "owner", me);
        assertEquals(bob, waitText(chat, bob).getText().toString());
        // Opens the room's overflow menu; menu() taps the latest popup menu's item by title.
        // Blocking asks for confirmation first, while unblocking acts at once.
        waitText(chat, "\u22EE").performClick();
        menu("Block " + bob);
        waitDialog("Block " + bob + "?");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast(bob + " is blocked");
        waitText(chat, "\u22EE").performClick();
        menu("Unblock " + bob);
        waitToast(bob + " is unblocked");
    }

    @Test public void pickerListsPrivateChatMembersOnlineFirstElseAsksForAName() {
        String cat = name("cat"), catTok = account(cat);
        // Duo holds cat, and Trio holds bob and cat. The list below has two rows, so cat appears
        // once even though she is in both chats.
        group(meTok, "Duo", true, catTok, cat);
        group(meTok, "Trio", true, bobTok, bob, catTok, cat);
        get("/api/chat/messages?room=CHANNEL-002", bobTok);
        // Bob read a room's messages just before this; the picker marks him online and puts him
        // first, with cat after him in plain text.
        ChatListActivity a = open(ChatListActivity.class);
        List<String> got = new ArrayList<>();
        // The arguments are the prefs, the title, the button label, an empty room id, an empty
        // set, a limit of 3 that shows up in the title, and a callback that receives the chosen
        // names.
        PeoplePicker.pick(a, prefs(), "Add people", "Add", "", Collections.emptySet(), 3, got::addAll);
        waitDialog("Add people (up to 3)");
        ListView lv = dialog().getListView();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(bob + "   \u25CF online", lv.getAdapter().getItem(0));
        assertEquals(cat, lv.getAdapter().getItem(1));
        item(cat);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList(cat), got);

        got.clear();
        // A newly signed-in user with no private chats gets a name prompt instead of a list, and
        // the typed name reaches the callback unchanged.
        signIn(name("nel"));
        PeoplePicker.pick(a, prefs(), "Add people", "Add", "", Collections.emptySet(), 3, got::addAll);
        waitFor("name dialog", () -> edit(dialog().getWindow().getDecorView(), "Their Memoryq username") != null);
        type("zed");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("zed"), got);

        // An expired session: the picker says so and asks for no name.
        got.clear();
        String room = group(meTok, "Quartet", true, bobTok, bob);
        // Replacing the stored session makes the picker's request fail. It then toasts, signs the
        // user out, and opens no dialog, so the latest dialog, the earlier name prompt, must no
        // longer be showing.
        prefs().edit().putString("session", "expired").apply();
        PeoplePicker.pick(a, prefs(), "Add people", "Add", room, Collections.emptySet(), 3, got::addAll);
        waitToast("Your sign-in ended. Sign in again.");
        assertFalse(Account.signedIn(prefs()));
        assertFalse(dialog().isShowing());
    }
}
