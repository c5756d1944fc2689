/*
 * Checks the People screen: a message while signed out, every account listed once signed in, a
 * search that runs only after a typing pause, and a card click that opens that user's profile.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The People screen: signed out, the list, the search after the typing pause, a card opening the profile. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    @Before public void host() { TestServer.start(); }

    @Test public void listNarrowsAfterThePauseAndACardOpensTheProfile() {
        waitText(open(PeopleActivity.class), "Sign in to see people.");
        String ann = name("pann"), bob = name("pbob");
        account(ann);
        account(bob);
        signIn(name("pme"));
        PeopleActivity a = open(PeopleActivity.class);
        View root = root(a);
        waitText(a, "@" + ann);
        assertNotNull(text(root, "@" + bob));

        // idle() runs only the messages already due and does not advance the clock, so bob must
        // still be listed. waitFor then moves app time on in 250 ms steps until the delayed search
        // removes him.
        edit(root, "Name, stage name or country").setText(ann);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no search before the pause", text(root, "@" + bob));
        waitFor("the list narrows", () -> text(root, "@" + bob) == null);
        assertNotNull(text(root, "@" + ann));

        ((View) text(root, "@" + ann).getParent().getParent()).performClick();
        // The card is the grandparent of the handle's text view. Clicking it must start the
        // profile screen with ann's name in EXTRA_USER.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(ann, i.getStringExtra(PersonProfileActivity.EXTRA_USER));
    }
}
