package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.ChatUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A room screen with its chat panel: sending, ticks, the message menu, typing and online, clearing, reporting. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    private String me, meTok, bob, bobTok, room;

    @Before public void setUp() {
        TestServer.start();
        bob = TestServer.name("bob");
        bobTok = TestServer.account(bob);
        me = TestServer.name("amy");
        meTok = TestServer.signIn(me);
        room = group(meTok, "Garden", true, bobTok, bob);
    }

    static ChatRoomActivity open(String room, String title, String owner) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class)
                .putExtra("room", room).putExtra("title", title).putExtra("owner", owner);
        return Robolectric.buildActivity(ChatRoomActivity.class, i).setup().get();
    }

    private static void send(ChatRoomActivity a, String text) {
        ((EditText) a.findViewById(R.id.panelInput)).setText(text);
        a.findViewById(R.id.panelSend).performClick();
    }

    /** The time-and-ticks line of the bubble holding text. */
    private static TextView stamp(ChatRoomActivity a, String text) {
        View list = a.findViewById(R.id.panelMessages);
        View bubble = (View) waitText(() -> list, text).getParent();
        return find(bubble, ":");
    }

    private static int tickColor(TextView t) {
        Spanned s = (Spanned) t.getText();
        ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    private JSONObject bobReads() {
        JSONObject o = get("/api/chat/messages?room=" + room + "&limit=50", bobTok);
        return o;
    }

    @Test public void sentMessageGetsOneTickThenReadTicks() {
        ChatRoomActivity a = open(room, "Garden", me);
        waitText(a, "No messages yet. Say hello!");
        send(a, "  hello garden  ");
        until("one tick", () -> stamp(a, "hello garden").getText().toString().endsWith(" ✓"));
        assertEquals("", ((EditText) a.findViewById(R.id.panelInput)).getText().toString());
        long id = bobReads().optLong("lastId");
        until("delivered", () -> stamp(a, "hello garden").getText().toString().endsWith("✓✓"));
        assertEquals(0xFF757575, tickColor(stamp(a, "hello garden")));
        post("/api/chat/read", bobTok, "room", room, "upTo", String.valueOf(id));
        until("read", () -> tickColor(stamp(a, "hello garden")) == 0xFF1E88E5);
    }

    @Test public void replyEditReactPinCopyForwardInfoDelete() {
        String other = group(meTok, "Allotment", true);
        post("/api/chat/post", bobTok, "room", room, "text", "tomatoes are ripe", "reply", "0");
        ChatRoomActivity a = open(room, "Garden", me);
        onMessage(a, "tomatoes are ripe", "Reply");
        waitText(a, "Replying to " + bob + ": tomatoes are ripe");
        send(a, "great news");
        waitText(a, bob + ": tomatoes are ripe");
        until("bar closed", () -> a.findViewById(R.id.panelBar).getVisibility() == View.GONE);

        onMessage(a, "great news", "Edit");
        assertEquals("great news", ((EditText) a.findViewById(R.id.panelInput)).getText().toString());
        assertEquals("Save", ((Button) a.findViewById(R.id.panelSend)).getText().toString());
        send(a, "great news indeed");
        waitText(a, " \u00b7 edited");

        onMessage(a, "tomatoes are ripe", "React");
        waitDialog("\uD83D\uDE02");
        exact(dialog().getWindow().getDecorView(), "\uD83D\uDC4D").performClick();
        TextView chip = waitText(a, "\uD83D\uDC4D 1");
        chip.performClick();
        until("reaction taken back", () -> find(root(a), "\uD83D\uDC4D 1") == null);

        onMessage(a, "great news indeed", "Pin");
        waitText(a, "\uD83D\uDCCC " + me + ": great news indeed");
        onMessage(a, "great news indeed", "Unpin");
        until("pin bar gone", () -> a.findViewById(R.id.panelPinned).getVisibility() == View.GONE);

        onMessage(a, "tomatoes are ripe", "Copy");
        waitToast("Copied");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("tomatoes are ripe", cm.getPrimaryClip().getItemAt(0).getText().toString());

        onMessage(a, "tomatoes are ripe", "Forward");
        waitDialog("Forward to...");
        item("Allotment");
        waitToast("Forwarded to Allotment");
        JSONObject fwd = get("/api/chat/messages?room=" + other, meTok).optJSONArray("messages").optJSONObject(0);
        assertEquals("tomatoes are ripe", fwd.optString("text"));
        assertEquals(bob, fwd.optString("forwardedFrom"));

        post("/api/chat/read", bobTok, "room", room, "upTo", String.valueOf(bobReads().optLong("lastId")));
        onMessage(a, "great news indeed", "Info");
        waitDialog("Delivered to 1: " + bob + "\n\nRead by 1: " + bob);
        button(DialogInterface.BUTTON_POSITIVE);

        onMessage(a, "great news indeed", "Delete");
        waitText(a, "Message deleted");
        // the room owner may delete others' messages; nobody else may; others may not see the info
        JSONArray msgs = bobReads().optJSONArray("messages");
        String bobsId = String.valueOf(msgs.optJSONObject(0).optLong("id"));
        String mineId = String.valueOf(msgs.optJSONObject(1).optLong("id"));
        assertEquals(403, Api.get(TestServer.HOST, "/api/chat/info?room=" + room + "&id=" + mineId, bobTok).code);
        assertEquals(403, code("/api/chat/delete", bobTok, "room", room, "id", mineId));
        post("/api/chat/delete", meTok, "room", room, "id", bobsId);
        // edits only within 20 minutes
        post("/api/chat/post", bobTok, "room", room, "text", "late", "reply", "0");
        String late = String.valueOf(bobReads().optLong("lastId"));
        StubServer.running.advance(21 * 60_000L);
        Api.Result r = Api.post(TestServer.HOST, "/api/chat/edit", Api.form("room", room, "id", late, "text", "x"), bobTok);
        assertEquals("Messages can only be edited for 20 minutes", r.error());
    }

    @Test public void typingAndOnlineFromAnotherAccount() {
        ChatRoomActivity a = open(room, "Garden", me);
        waitText(a, "No messages yet");
        post("/api/chat/typing", bobTok, "room", room);
        bobReads();
        waitText(a, bob + " is typing…");
        waitText(a, "\u25cf 2 online: ");
        ((EditText) a.findViewById(R.id.panelInput)).setText("h");
        until("my typing", () -> bobReads().optJSONArray("typing").toString().contains(me));
        a.findViewById(R.id.panelOnline).performClick();
        waitDialog("Online now - tap a person");
        assertEquals(1, dialog().getListView().getAdapter().getCount());
        item(bob);
        waitDialog("View profile");
        item("Private chat");
        waitToast("Opening your private chat with " + bob + "...");
    }

    @Test public void clearChatHidesOnlyHere() {
        post("/api/chat/post", bobTok, "room", room, "text", "old words", "reply", "0");
        ChatRoomActivity a = open(room, "Garden", me);
        waitText(a, "old words");
        ChatUi.waitText(a, "\u22EE").performClick();
        menu("Clear chat");
        waitDialog("The messages so far disappear from this phone.");
        button(DialogInterface.BUTTON_POSITIVE);
        until("cleared", () -> find(root(a), "old words") == null);
        post("/api/chat/post", bobTok, "room", room, "text", "new words", "reply", "0");
        waitText(a, "new words");
        assertNull(find(root(a), "old words"));
        assertEquals(2, bobReads().optJSONArray("messages").length());
    }

    @Test public void reportAMessage() {
        post("/api/chat/post", bobTok, "room", room, "text", "buy cheap pills", "reply", "0");
        ChatRoomActivity a = open(room, "Garden", me);
        onMessage(a, "buy cheap pills", "Report");
        waitDialog("Why are you reporting this message from " + bob + "?");
        item("Spam");
        waitToast("Thanks - the admin will look at it");
    }
}
