/*
 * Exercises ChatRoomActivity's chat panel with two accounts in one group built in setUp: the
 * signed-in owner and a second account whose token makes server calls directly. Actions by the
 * owner go through panel views found by id and through the message long-press menu. Actions by the
 * other account go through HTTP, and the tests then wait for the screen to show them. bobReads
 * fetches the room as the other account, and the tick and typing tests show that this fetch also
 * counts as delivery and presence for that account.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A room screen with its chat panel: sending, ticks, the message menu, typing and online, clearing, reporting. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    /**
     * setUp refills these before every test, so each test gets its own accounts and room.
     */
    private String me, meTok, bob, bobTok, room;

    @Before public void setUp() {
        TestServer.start();
        bob = name("bob");
        bobTok = account(bob);
        me = name("amy");
        meTok = signIn(me);
        room = group(meTok, "Garden", true, bobTok, bob);
    }

    /**
     * Opens the room as its owner; room, title and owner are the extras the activity reads.
     */
    private ChatRoomActivity garden() { return open(ChatRoomActivity.class, "room", room, "title", "Garden", "owner", me); }

    /**
     * New messages and edits are both submitted this way; whether the button acts as Send or Save
     * depends on the panel's state.
     */
    private static void send(ChatRoomActivity a, String text) {
        ((EditText) a.findViewById(R.id.panelInput)).setText(text);
        a.findViewById(R.id.panelSend).performClick();
    }

    /** The time-and-ticks line of the bubble holding text. */
    private static TextView stamp(ChatRoomActivity a, String text) {
        View list = a.findViewById(R.id.panelMessages);
        // The message text's parent is its bubble, and the stamp is the bubble text containing
        // ":", as in the time.
        View bubble = (View) waitText(list, text).getParent();
        return text(bubble, ":");
    }

    private static int tickColor(TextView t) {
        Spanned s = (Spanned) t.getText();
        ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        // The ticks are the last coloured span on the stamp, so the final ForegroundColorSpan
        // gives their colour; a stamp with no span would throw here.
        return spans[spans.length - 1].getForegroundColor();
    }

    private JSONObject bobReads() {
        JSONObject o = get("/api/chat/messages?room=" + room + "&limit=50", bobTok);
        return o;
    }

    @Test public void sentMessageGetsOneTickThenReadTicks() {
        ChatRoomActivity a = garden();
        waitText(a, "No messages yet. Say hello!");
        // The padded text shows trimmed in the bubble, and the input is emptied after sending.
        send(a, "  hello garden  ");
        waitFor("one tick", () -> stamp(a, "hello garden").getText().toString().endsWith(" ✓"));
        assertEquals("", ((EditText) a.findViewById(R.id.panelInput)).getText().toString());
        // The other account's fetch turns one tick into two grey ticks, and its lastId is then the
        // upTo for the read call that turns them blue.
        long id = bobReads().optLong("lastId");
        waitFor("delivered", () -> stamp(a, "hello garden").getText().toString().endsWith("✓✓"));
        assertEquals(0xFF757575, tickColor(stamp(a, "hello garden")));
        post("/api/chat/read", bobTok, "room", room, "upTo", String.valueOf(id));
        waitFor("read", () -> tickColor(stamp(a, "hello garden")) == 0xFF1E88E5);
    }

    @Test public void replyEditReactPinCopyForwardInfoDelete() {
        // A second group gives Forward a target.
        String other = group(meTok, "Allotment", true);
        post("/api/chat/post", bobTok, "room", room, "text", "tomatoes are ripe", "reply", "0");
        ChatRoomActivity a = garden();
        onMessage(a, "tomatoes are ripe", "Reply");
        waitText(a, "Replying to " + bob + ": tomatoes are ripe");
        send(a, "great news");
        waitText(a, bob + ": tomatoes are ripe");
        // panelBar is the reply bar, which hides once the reply is sent.
        waitFor("bar closed", () -> a.findViewById(R.id.panelBar).getVisibility() == View.GONE);

        onMessage(a, "great news", "Edit");
        assertEquals("great news", ((EditText) a.findViewById(R.id.panelInput)).getText().toString());
        // In edit mode the button reads Save, and submitting adds an " · edited" mark to the
        // bubble.
        assertEquals("Save", ((Button) a.findViewById(R.id.panelSend)).getText().toString());
        send(a, "great news indeed");
        waitText(a, " \u00b7 edited");

        onMessage(a, "tomatoes are ripe", "React");
        waitDialog("\uD83D\uDE02");
        exact(dialog().getWindow().getDecorView(), "\uD83D\uDC4D").performClick();
        TextView chip = waitText(a, "\uD83D\uDC4D 1");
        // Tapping your own reaction chip takes the reaction back.
        chip.performClick();
        waitFor("reaction taken back", () -> text(root(a), "\uD83D\uDC4D 1") == null);

        onMessage(a, "great news indeed", "Pin");
        waitText(a, "\uD83D\uDCCC " + me + ": great news indeed");
        onMessage(a, "great news indeed", "Unpin");
        waitFor("pin bar gone", () -> a.findViewById(R.id.panelPinned).getVisibility() == View.GONE);

        onMessage(a, "tomatoes are ripe", "Copy");
        waitToast("Copied");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("tomatoes are ripe", cm.getPrimaryClip().getItemAt(0).getText().toString());

        onMessage(a, "tomatoes are ripe", "Forward");
        waitDialog("Forward to...");
        item("Allotment");
        waitToast("Forwarded to Allotment");
        // The forwarded copy keeps the original author in forwardedFrom; the new group has only
        // this message, so it is element 0.
        JSONObject fwd = get("/api/chat/messages?room=" + other, meTok).optJSONArray("messages").optJSONObject(0);
        assertEquals("tomatoes are ripe", fwd.optString("text"));
        assertEquals(bob, fwd.optString("forwardedFrom"));

        // Marking read up to the latest id makes the Info dialog list the other member as both
        // delivered and read.
        post("/api/chat/read", bobTok, "room", room, "upTo", String.valueOf(bobReads().optLong("lastId")));
        onMessage(a, "great news indeed", "Info");
        waitDialog("Delivered to 1: " + bob + "\n\nRead by 1: " + bob);
        button(DialogInterface.BUTTON_POSITIVE);

        onMessage(a, "great news indeed", "Delete");
        waitText(a, "Message deleted");
    }

    @Test public void typingAndOnlineFromAnotherAccount() {
        ChatRoomActivity a = garden();
        waitText(a, "No messages yet");
        post("/api/chat/typing", bobTok, "room", room);
        // The fetch right after the typing call also marks the other account online, so the count
        // reaches 2.
        bobReads();
        waitText(a, bob + " is typing…");
        waitText(a, "\u25cf 2 online: ");
        ((EditText) a.findViewById(R.id.panelInput)).setText("h");
        waitFor("my typing", () -> bobReads().optJSONArray("typing").toString().contains(me));
        a.findViewById(R.id.panelOnline).performClick();
        waitDialog("Online now - tap a person");
        // Two people are online but the list has one entry: the signed-in user is left out.
        assertEquals(1, dialog().getListView().getAdapter().getCount());
        item(bob);
        waitDialog("View profile");
        item("Private chat");
        waitToast("Opening your private chat with " + bob + "...");
    }

    @Test public void clearChatHidesOnlyHere() {
        post("/api/chat/post", bobTok, "room", room, "text", "old words", "reply", "0");
        ChatRoomActivity a = garden();
        waitText(a, "old words");
        waitText(a, "\u22EE").performClick();
        menu("Clear chat");
        waitDialog("The messages so far disappear from this phone.");
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor("cleared", () -> text(root(a), "old words") == null);
        post("/api/chat/post", bobTok, "room", room, "text", "new words", "reply", "0");
        waitText(a, "new words");
        assertNull(text(root(a), "old words"));
        // The server still holds both messages, so Clear chat hides them only on this device.
        assertEquals(2, bobReads().optJSONArray("messages").length());
    }

    @Test public void reportAMessage() {
        post("/api/chat/post", bobTok, "room", room, "text", "buy cheap pills", "reply", "0");
        ChatRoomActivity a = garden();
        // Reporting goes through the message menu, then a reason list whose choice ends in a
        // thank-you toast.
        onMessage(a, "buy cheap pills", "Report");
        waitDialog("Why are you reporting this message from " + bob + "?");
        item("Spam");
        waitToast("Thanks - the admin will look at it");
    }
}
