/*
 * Drives ChatListActivity under Robolectric against the test server. Accounts, groups and posts
 * are set up through TestServer helpers. Results are checked through what the screen shows, the
 * Intents it starts and the server's own answers. Each test first puts the server state it needs
 * in place, then opens a fresh activity and waits for texts, toasts or dialogs, because the list
 * loads and refreshes asynchronously. row() climbs from a room title to its whole card, which
 * holds the unread badge and the long-press menu. newGroup walks the overflow menu and dialog in
 * the order the screen requires.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Chats list: rooms and unread marks, search, new groups, invitations and joining with a code. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    /**
     * Runs before every test so each activity has a server to talk to; nothing here stops it
     * afterwards.
     */
    @Before public void host() { TestServer.start(); }

    /**
     * setup() drives the activity through create, start and resume, so views are laid out before
     * any lookup; the Intent is the launch Intent the activity reads.
     */
    private static ChatListActivity open(Intent i) { return Robolectric.buildActivity(ChatListActivity.class, i).setup().get(); }

    private static ChatListActivity open() { return open(null); }

    /** The card of the room row whose title is title. */
    private static View row(ChatListActivity a, String title) { return (View) waitText(a, title).getParent().getParent(); }

    /**
     * Two posts from the other account must show up as the row's last line, prefixed by the
     * sender, with an unread badge of 2. The long-press menu then toggles read state, and signing
     * out switches the list to a view-only mode without the private room.
     */
    @Test public void roomsShowLastMessageUnreadAndMarks() {
        String bob = name("bob"), bobTok = account(bob);
        String me = name("ann"), meTok = signIn(me);
        String room = group(bobTok, "Tea club", true, meTok, me);
        ChatListActivity a = open();
        waitText(a, "Signed in as " + me + " (member)");
        waitText(a, "Tea club");
        post("/api/chat/post", bobTok, "room", room, "text", "first news", "reply", "0");
        post("/api/chat/post", bobTok, "room", room, "text", "second news", "reply", "0");
        waitText(a, bob + ": second news");
        // The badge is looked up inside the room's own card, so a "2" elsewhere on the screen
        // cannot satisfy the wait.
        waitFor("badge 2", () -> exact(row(a, "Tea club"), "2") != null);

        row(a, "Tea club").performLongClick();
        menu("Mark as read");
        waitFor("badge gone", () -> exact(row(a, "Tea club"), "2") == null);
        // The row is kept so the redraw can be detected by identity: after Mark as unread the list
        // builds new row views, and a different View object means the refresh happened.
        View before = row(a, "Tea club");
        before.performLongClick();
        menu("Mark as unread");
        // The forced-unread flag is read straight from preferences, because there are no new
        // messages to raise the badge.
        assertTrue(ChatClient.forcedUnread(prefs(), room));
        waitFor("redrawn", () -> row(a, "Tea club") != before);
        row(a, "Tea club").performLongClick();
        menu("Mark as read");
        assertFalse(ChatClient.forcedUnread(prefs(), room));

        // With the stored account cleared, a new activity shows the public channel but not the
        // private room, and the sign-in button starts SettingsActivity.
        Account.clear(prefs());
        ChatListActivity out = open();
        waitText(out, "You are viewing. To chat, create an account or join as a guest.");
        waitText(out, "CHANNEL-001");
        assertNull(text(root(out), "Tea club"));
        waitText(out, "Sign in or join").performClick();
        assertEquals(SettingsActivity.class.getName(), started(out).getComponent().getClassName());
    }

    @Test public void searchOpensTheRoomAndWantsTwoLetters() {
        String me = name("sam"), meTok = signIn(me);
        String room = group(meTok, "Search room", true);
        post("/api/chat/post", meTok, "room", room, "text", "the zebra crossing", "reply", "0");
        ChatListActivity a = open();
        EditText field = edit(root(a), "Search messages");
        // " z " is three characters yet still refused, so the two-letter rule counts the text
        // after trimming spaces.
        field.setText(" z ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitToast("Type at least 2 letters to search");
        // An upper-case query finds the lower-case message, so matching ignores case.
        field.setText("ZEBRA");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitDialog("1 result for \"ZEBRA\"");
        ((View) text(dialog().getWindow().getDecorView(), "the zebra crossing").getParent()).performClick();
        // Tapping the result row starts the room screen with the room id and title as extras.
        Intent i = started(a);
        assertEquals(room, i.getStringExtra("room"));
        assertEquals("Search room", i.getStringExtra("title"));
    }

    /** Fills the New group dialog and taps Create. */
    private static void newGroup(ChatListActivity a, String title, boolean priv) {
        waitText(a, "\u22EE").performClick();
        menu("New group");
        // Waiting for the private option confirms the dialog is up before type() enters the title.
        waitDialog("Private - only people you invite");
        type(title);
        // The radio group is reached as the parent of the public option. Child 1 is the public
        // button, so leaving it alone keeps private as the default.
        RadioGroup kind = (RadioGroup) text(dialog().getWindow().getDecorView(), "Public - anyone").getParent();
        if (!priv) ((RadioButton) kind.getChildAt(1)).setChecked(true);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * A registered user can create private and public groups, each opening its room at once. A
     * title that is too short is refused, and a guest is blocked before the dialog appears.
     */
    @Test public void newGroupsPrivateAndPublicButNotForGuests() {
        String me = name("gina");
        signIn(me);
        ChatListActivity a = open();
        newGroup(a, "Hiking", true);
        waitToast("Group created. Tap Info in the room to invite people.");
        Intent i = started(a);
        assertEquals("Hiking", i.getStringExtra("title"));
        assertEquals(me, i.getStringExtra("owner"));
        // The started Intent names the creator as owner and carries a room id that begins with
        // "g-".
        assertTrue(i.getStringExtra("room").startsWith("g-"));
        newGroup(a, "Open talk", false);
        assertEquals("Open talk", started(a).getStringExtra("title"));
        // "ab" has two characters, below the 3 to 30 range, so creation is refused with a toast
        // and no room starts.
        newGroup(a, "ab", true);
        waitToast("The group name must be 3 to 30 characters");

        // A guest account is registered directly through Api and applied to preferences, so the
        // same menu path can be tried as a guest.
        String guest = name("gst");
        String tok = Api.post(HOST, "/api/register", Api.form("username", guest, "password", "pw12345", "type", "guest"), null)
                .json().optString("token");
        Account.apply(prefs(), me(tok), tok);
        ChatListActivity g = open();
        waitText(g, "\u22EE").performClick();
        menu("New group");
        waitToast("Guests cannot create groups - create a registered account");
    }

    @Test public void invitationsAcceptOpensDeclineDrops() {
        String bob = name("bob"), bobTok = account(bob);
        String me = name("ivy");
        signIn(me);
        String yes = group(bobTok, "Book club", true), no = group(bobTok, "Poker night", true);
        post("/api/chat/groups/invite/user", bobTok, "room", yes, "username", me);
        post("/api/chat/groups/invite/user", bobTok, "room", no, "username", me);
        ChatListActivity a = open();
        waitText(a, "Invitation: \uD83D\uDD12 Book club");
        waitText(a, bob + " invited you to join this private group");
        // An invitation's title and its buttons share one card, so Decline and Accept are searched
        // within that card to hit the right invitation.
        View card = (View) text(root(a), "Invitation: \uD83D\uDD12 Poker night").getParent();
        text(card, "Decline").performClick();
        waitFor("declined", () -> text(root(a), "Poker night") == null);
        card = (View) text(root(a), "Invitation: \uD83D\uDD12 Book club").getParent();
        text(card, "Accept").performClick();
        Intent i = started(a);
        assertEquals(yes, i.getStringExtra("room"));
        assertEquals(bob, i.getStringExtra("owner"));
        // The session token the app saved is reused for direct API calls. After accepting, reading
        // the room returns 200; after declining, it returns 404.
        String tok = prefs().getString("session", "");
        assertEquals(200, Api.get(HOST, "/api/chat/messages?room=" + yes, tok).code);
        assertEquals(404, Api.get(HOST, "/api/chat/messages?room=" + no, tok).code);
    }

    @Test public void joinWithCodeDialogAndLinkThenRevoked() {
        String bob = name("bob"), bobTok = account(bob);
        String room = group(bobTok, "Choir", true);
        // A code is two blocks of five capital letters or digits joined by a dash. The code itself
        // is the assertion message, so a mismatch shows it.
        String code = post("/api/chat/groups/invite/create", bobTok, "room", room, "uses", "20", "days", "7").optString("code");
        assertTrue(code, code.matches("[A-Z0-9]{5}-[A-Z0-9]{5}"));
        signIn(name("jo"));
        ChatListActivity a = open();
        // Join with a code is offered in the long-press menu of the public channel row.
        row(a, "CHANNEL-001").performLongClick();
        menu("Join a group with a code");
        waitDialog("Join with a code");
        type(code);
        button(DialogInterface.BUTTON_POSITIVE);
        waitDialog("Join Choir?");
        // The confirmation names the owner and the member count: 1 before the first joiner, then 2
        // for the next one.
        waitDialog("Private group created by " + bob + " with 1 member.");
        button(DialogInterface.BUTTON_POSITIVE);
        Intent i = started(a);
        assertEquals(room, i.getStringExtra("room"));
        assertEquals("Choir", i.getStringExtra("title"));

        signIn(name("kim"));
        // A VIEW Intent carrying the code as a query parameter opens the list straight into the
        // same confirmation dialog.
        ChatListActivity l = open(new Intent(Intent.ACTION_VIEW, Uri.parse("vstream://join?code=" + code)));
        waitDialog("with 2 members.");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(room, started(l).getStringExtra("room"));

        // After the owner revokes the code, the same link ends in an error toast instead of a
        // dialog.
        post("/api/chat/groups/invite/revoke", bobTok, "room", room, "code", code);
        signIn(name("lou"));
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("vstream://join?code=" + code)));
        waitToast("This invite code is not valid or has expired");
    }
}
