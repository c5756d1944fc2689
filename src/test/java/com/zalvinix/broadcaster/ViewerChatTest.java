package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

/** The chat tab of the viewer: a played channel's own room, read-only when signed out. */
@RunWith(RobolectricTestRunner.class)
public class ViewerChatTest {
    @Before public void host() { TestServer.start(); }

    /** Opens the viewer, plays the channel and returns its chat panel once the message shows. */
    private static View play(String channel, String message) {
        ViewerActivity v = open(ViewerActivity.class);
        waitText(v.findViewById(R.id.tileList), channel).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.chatBox).getVisibility());
        View panel = v.findViewById(R.id.chatPanel);
        waitText(panel, message);
        return panel;
    }

    @Test public void playingAChannelOpensItsChat() throws Exception {
        String[] bc = TestServer.broadcaster(false);
        ChatListActivity chats = open(ChatListActivity.class);
        waitText(chats, bc[0]);
        try (Socket live = TestServer.publish(bc[1], "Chat+show")) {
            // The open Chats list marks the channel LIVE on its next poll, with no new message.
            waitText(chats, bc[0] + "   \u25CF LIVE");
            String tok = TestServer.signIn(TestServer.name("vic"));
            TestServer.post("/api/chat/post", tok, "room", bc[0], "text", "hello studio", "reply", "0");
            View panel = play(bc[0], "hello studio");
            assertEquals(View.VISIBLE, panel.findViewById(R.id.panelInputRow).getVisibility());

            Account.clear(TestServer.prefs());
            panel = play(bc[0], "hello studio");
            assertEquals(View.GONE, panel.findViewById(R.id.panelInputRow).getVisibility());
            assertEquals(View.VISIBLE, panel.findViewById(R.id.panelViewerBar).getVisibility());
        }
    }
}
