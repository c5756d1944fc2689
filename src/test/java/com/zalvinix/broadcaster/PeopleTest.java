package com.zalvinix.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The People screen: the list, the search after the typing pause, a card opening the profile. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    @Before public void host() { TestServer.start(); }

    @Test public void listNarrowsAfterThePauseAndACardOpensTheProfile() {
        String ann = TestServer.name("pann"), bob = TestServer.name("pbob");
        TestServer.account(ann);
        TestServer.account(bob);
        TestServer.signIn(TestServer.name("pme"));
        PeopleActivity a = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        View root = ChatUi.root(a);
        ChatUi.waitText(a, "@" + ann);
        assertNotNull(ChatUi.find(root, "@" + bob));

        ChatUi.byHint(root, "Name, stage name or country").setText(ann);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no search before the pause", ChatUi.find(root, "@" + bob));
        ChatUi.until("the list narrows", () -> ChatUi.find(root, "@" + bob) == null);
        assertNotNull(ChatUi.find(root, "@" + ann));

        ((View) ChatUi.find(root, "@" + ann).getParent().getParent()).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(ann, i.getStringExtra(PersonProfileActivity.EXTRA_USER));
    }

    @Test public void signedOutAsksToSignIn() {
        PeopleActivity a = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        assertNotNull(ChatUi.find(ChatUi.root(a), "Sign in to see people."));
    }
}
