/*
 * Drives GroupInfoActivity for a group built in setUp with a signed-in owner and a second member.
 * It checks moderation by the owner, invite management, leaving, deleting and reporting. Screen
 * actions are taps on views by id and on member rows that open item menus. Effects are checked on
 * screen and through direct API calls; status() uses the messages endpoint as a membership probe,
 * returning 200 while a token can read the room and 404 once it cannot. Two flows start in
 * ChatRoomActivity and use Robolectric shadows to capture and replay its for-result Intent. The
 * nested Contacts provider feeds the contact-picking flow.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Group info: members and moderation as the owner, invites (link, code, contacts), leaving, deleting, reports. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {
    /**
     * setUp refills these before every test, so each test has a new owner, member and room.
     */
    private String me, meTok, bob, bobTok, room;

    @Before public void setUp() {
        TestServer.start();
        bob = name("bob");
        bobTok = account(bob);
        me = name("owen");
        meTok = signIn(me);
        room = group(meTok, "Garden", true, bobTok, bob);
    }

    /**
     * Builds the screen from an Intent captured from the room screen, so its extras are exactly
     * what ChatRoomActivity sent.
     */
    private static GroupInfoActivity open(Intent i) { return Robolectric.buildActivity(GroupInfoActivity.class, i).setup().get(); }

    /**
     * The caller passes the owner extra; some tests pass the owner's name while another account is
     * signed in.
     */
    private GroupInfoActivity open(String owner) {
        return Screens.open(GroupInfoActivity.class, "room", room, "title", "Garden", "owner", owner);
    }

    private static View members(Activity a) { return a.findViewById(R.id.giMembers); }

    private int status(String token) { return Api.get(HOST, "/api/chat/messages?room=" + room, token).code; }

    /**
     * The owner mutes, unmutes, suspends, reinstates, removes and re-invites members, then renames
     * the group from the room screen.
     */
    @Test public void ownerMutesSuspendsRemovesAndRenames() {
        String cat = name("cat"), catTok = account(cat);
        post("/api/chat/groups/invite/user", meTok, "room", room, "username", cat);
        // A third member joins by invite and acceptance. Before the screen opens, the second
        // member fetches the room, so it shows a filled dot while the third shows a hollow one.
        post("/api/chat/invitations/accept", catTok, "room", room);
        get("/api/chat/messages?room=" + room, bobTok);
        GroupInfoActivity a = open(me);
        waitText(a, "Private group \u00b7 3 members \u00b7 Group admin: " + me);
        waitText(members(a), "\u25CF " + bob);
        waitText(members(a), "\u25CB " + cat);
        waitText(members(a), me + "  \u00b7  Group admin  \u00b7  you");

        text(members(a), bob).performClick();
        item("Mute for 1 hour");
        waitToast(bob + " muted for 1 hour");
        waitText(members(a), bob + "  \u00b7  muted");
        Api.Result r = Api.post(HOST, "/api/chat/post", Api.form("room", room, "text", "hi", "reply", "0"), bobTok);
        // While muted, the server refuses posts with an error that gives the hours left; after
        // Unmute the same post succeeds.
        assertEquals("You are muted in this group for 1 more hour(s)", r.error());
        text(members(a), bob).performClick();
        item("Unmute " + bob);
        waitToast(bob + " can post again");
        post("/api/chat/post", bobTok, "room", room, "text", "hi", "reply", "0");

        text(members(a), cat).performClick();
        item("Suspend for 24 hours");
        waitDialog("Suspend " + cat + " for 24 hours?");
        button(DialogInterface.BUTTON_POSITIVE);
        View banned = a.findViewById(R.id.giBanned);
        // A suspended member moves to the banned list with the hours left and gets 404 until
        // Reinstate restores 200.
        waitText(banned, cat + "  \u00b7  suspended, 24 h left");
        assertEquals(404, status(catTok));
        text(banned, "Reinstate").performClick();
        waitToast(cat + " is back in the group");
        assertEquals(200, status(catTok));

        // An invite is made before the removal so the Invites section has content and all three
        // section headings are visible.
        String code = post("/api/chat/groups/invite/create", meTok, "room", room, "uses", "20", "days", "7").optString("code");
        waitText(members(a), cat).performClick();
        item("Remove " + cat + " from the group");
        waitDialog("Remove " + cat + "?");
        button(DialogInterface.BUTTON_POSITIVE);
        waitText(banned, cat + "  \u00b7  removed");
        waitText(a.findViewById(R.id.giInvites), code);
        for (String head : new String[]{"Members", "Invites", "Removed"}) assertEquals(View.VISIBLE, text(a, head).getVisibility());
        assertEquals(404, status(catTok));
        // A removed member cannot rejoin with a code and gets 403, but a username invite followed
        // by acceptance restores access.
        assertEquals(403, code("/api/chat/groups/join", catTok, "code", code));
        a.findViewById(R.id.giInvite).performClick();
        item("By username");
        type(cat);
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("Invitation sent. " + cat + " will see it in their Chat window.");
        post("/api/chat/invitations/accept", catTok, "room", room);
        assertEquals(200, status(catTok));

        // rename from the room screen: the new title comes back to it
        ChatRoomActivity chat = Screens.open(ChatRoomActivity.class, "room", room, "title", "Garden", "owner", me);
        waitText(chat, "\u22EE").performClick();
        menu("Group info");
        // Group info is started for a result. That Intent builds the info screen, and after the
        // rename its result Intent is fed back to the room screen, whose title must change.
        Intent info = shadowOf(chat).getNextStartedActivityForResult().intent;
        GroupInfoActivity gi = open(info);
        waitText(gi, "Private group");
        gi.findViewById(R.id.giRename).performClick();
        waitDialog("Rename group");
        type("Veg patch");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("Group renamed");
        shadowOf(chat).receiveResult(info, Activity.RESULT_OK, shadowOf(gi).getResultIntent());
        assertEquals("Veg patch", ((android.widget.TextView) chat.findViewById(R.id.roomTitle)).getText().toString());
    }

    /**
     * Waits for the share Intent. If it is a chooser wrapping the real Intent in EXTRA_INTENT, the
     * inner one's text is read; otherwise the Intent's own text is used.
     */
    private static String shared(Activity a) {
        waitFor("share", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
        return (inner != null ? inner : i).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test public void linkOrCodeSharedJoinedAndRevoked() {
        GroupInfoActivity a = open(me);
        waitText(a, "No active invites. Use Invite to make one.");
        a.findViewById(R.id.giInvite).performClick();
        item("Create a link or code");
        item("Up to 20 people (7 days)");
        String text = shared(a);
        // The shared text must hold a join link whose code matches the five-dash-five format, plus
        // the same code in plain words.
        Matcher m = Pattern.compile("vstream://join\\?code=([A-Z0-9]{5}-[A-Z0-9]{5})").matcher(text);
        assertTrue(text, m.find());
        String code = m.group(1);
        assertTrue(text.contains("Or enter this code in the app: " + code));
        View invites = a.findViewById(R.id.giInvites);
        // The invite line counts uses against the 20 allowed by the option chosen.
        waitText(invites, code + "   \u00b7   used 0 of 20");
        String dan = account(name("dan"));
        post("/api/chat/groups/join", dan, "code", code);
        text(invites, "Revoke").performClick();
        waitToast("Invite revoked");
        waitText(invites, "No active invites");
        // After Revoke, the public invite lookup answers 404 even though one person has already
        // joined with the code.
        assertEquals(404, Api.get(HOST, "/api/chat/invite?code=" + code, null).code);
    }

    /** The phone's contacts: one person with a number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri and selection and always returns one row. Values go in by position, so
         * the test relies on the app's projection asking for the number column before the name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"+1 555 0100", "Zoe"});
            return c;
        }
        /**
         * The other methods are required by ContentProvider and do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void contactGetsSingleUseCodeBySms() {
        // Registering under ContactsContract.AUTHORITY routes the app's contacts queries to the
        // provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        GroupInfoActivity a = open(me);
        waitText(a, "No active invites");
        a.findViewById(R.id.giInvite).performClick();
        item("From my phone contacts");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked Uri points at a phone data row; the provider ignores which row it is.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        waitToast("Press Send in your messages app to invite Zoe");
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The data string is decoded first because the spaces and plus sign are encoded in the
        // Uri.
        assertEquals("smsto:+1 555 0100", Uri.decode(sms.getDataString()));
        assertTrue(sms.getStringExtra("sms_body").contains("The invite works once and expires in 7 days."));
        // A contact invite is single use, so the list shows a limit of 1.
        waitText(a.findViewById(R.id.giInvites), "used 0 of 1");
    }

    @Test public void memberLeavesAndSeesADeletedGroupGone() {
        String mel = name("mel"), melTok = signIn(mel);
        post("/api/chat/groups/invite/user", meTok, "room", room, "username", mel);
        post("/api/chat/invitations/accept", melTok, "room", room);
        GroupInfoActivity a = open(me);
        waitText(a, "Private group \u00b7 3 members");
        // signIn switched the app to the new member, so the rename button is hidden for a
        // non-owner.
        assertEquals(View.GONE, a.findViewById(R.id.giRename).getVisibility());
        a.findViewById(R.id.giLeave).performClick();
        waitDialog("Leave Garden?");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("You left the group");
        // Leaving returns to ChatListActivity, and the server then denies the member reading.
        assertEquals(ChatListActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals(404, status(melTok));

        // bob is in the group; the owner deletes it from the room screen
        Account.apply(prefs(), me(meTok), meTok);
        // The owner account is applied again before deleting, because the member who left was the
        // one signed in.
        ChatRoomActivity owner = Screens.open(ChatRoomActivity.class, "room", room, "title", "Garden", "owner", me);
        waitText(owner, "\u22EE").performClick();
        menu("Delete group");
        waitDialog("Delete Garden?");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("Group deleted");
        // As the remaining member, the room screen shows the unavailable text and the info screen
        // closes with a toast.
        Account.apply(prefs(), me(bobTok), bobTok);
        ChatRoomActivity gone = Screens.open(ChatRoomActivity.class, "room", room, "title", "Garden", "owner", me);
        waitText(gone, "This room is not available - it may have been deleted, or you may have been removed from it");
        open(me);
        waitToast("This group is not available any more");
    }

    @Test public void reportTheGroupAndAMember() {
        // The second member is signed in here, so the Report actions are seen as a non-owner would
        // see them.
        Account.apply(prefs(), me(bobTok), bobTok);
        GroupInfoActivity a = open(me);
        waitText(a, "Private group");
        a.findViewById(R.id.giReport).performClick();
        waitDialog("Why are you reporting the group Garden?");
        item("Spam");
        waitToast("Thanks - the admin will look at it");
        waitText(members(a), me + "  \u00b7  Group admin").performClick();
        item("Report " + me);
        waitDialog("Why are you reporting " + me + " in Garden?");
        item("Harassment");
        // Both reports end in the same toast text, so the toast count is checked to be sure the
        // second one was shown.
        waitFor("second toast", () -> org.robolectric.shadows.ShadowToast.shownToastCount() >= 2);
        waitToast("Thanks - the admin will look at it");
    }
}
