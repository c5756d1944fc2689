/*
 * The test drives HomeActivity's slider against the stub server that runs in this JVM. Each test
 * first sets the feed through the /admin/feed hook, then opens the screen and waits for the views
 * that should come from that feed. Setup signs the app in as one new account and creates a second
 * account, person, whose name the test expects to find on a card. After each test an empty form is
 * posted to /admin/feed. The paid test also reads the ad's counters back from the server.
 */
package com.zalvinix.broadcaster;

import static com.zalvinix.broadcaster.Screens.*;
import static com.zalvinix.broadcaster.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Home's news slider: people cards and the sponsored card, from the feed set with /admin/feed. */
@RunWith(RobolectricTestRunner.class)
public class SliderTest {
    /**
     * The username of the second account. name() adds a counter and a time suffix, so each test
     * run gets a new account.
     */
    private String person;

    @Before public void host() {
        TestServer.start();
        // The app's session belongs to an account other than person. The person card is therefore
        // someone other than the signed-in user.
        signIn(name("sme"));
        person = name("sp");
        account(person);
    }

    @After public void defaultFeed() { post("/admin/feed", null); }

    /**
     * The feed's "ad" object as the server holds it now. The tests poll its "views" and "clicks"
     * counts.
     */
    private static JSONObject ad() { return get("/admin/feed", null).optJSONObject("ad"); }

    @Test public void peopleCardOpensProfileAndPaidCardCountsViewAndClick() {
        post("/admin/feed", null, "enabled", "true", "type", "paid", "advertiser", "Acme", "headline", "Big sale",
                "imageUrl", "/ads/sale.png", "link", "https://acme.test/sale");
        HomeActivity home = open(HomeActivity.class);
        View root = root(home);
        // This header appears only once the people cards and the sponsored slot are both built.
        // Waiting for it means the feed has loaded.
        waitText(home, "People you may know  ·  Sponsored");
        // Clears any activities started while the screen opened, so the next
        // getNextStartedActivity is the one the card click starts.
        shadowOf(home).clearNextStartedActivities();

        ((View) exact(root, person).getParent()).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(PersonProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(person, i.getStringExtra(PersonProfileActivity.EXTRA_USER));

        // The view is reported to the server after the card shows, not right away. The test polls
        // the counter before it clicks.
        waitFor("the view is counted", () -> ad().optInt("views") == 1);
        ((View) exact(root, "Sponsored · Acme").getParent()).performClick();
        // The link opens some time after the click, so the test waits for the started intent
        // before reading it.
        waitFor("the link opens", () -> shadowOf(home).peekNextStartedActivity() != null);
        i = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://acme.test/sale", i.getDataString());
        assertEquals(1, ad().optInt("clicks"));
    }

    @Test public void googleCardRemovesItself() {
        // The AdView stub always reports onAdFailedToLoad on the main thread. A google card can
        // therefore never load here and has to take itself off the slider.
        post("/admin/feed", null, "type", "google", "unitId", "ca-app-pub-0000/1");
        HomeActivity home = open(HomeActivity.class);
        waitText(home, "People you may know  ·  Sponsored");
        waitFor("the ad card is gone", () -> exact(root(home), "Ad") == null);
        // Only the ad card goes away; the people cards stay.
        assertNotNull(exact(root(home), person));
    }

    @Test public void disabledFeedRemovesTheSlot() {
        post("/admin/feed", null, "enabled", "false");
        HomeActivity home = open(HomeActivity.class);
        // The slot is read from the private field "slider" by reflection. It has a null parent
        // once it is taken out of the layout.
        LinearLayout slot = ReflectionHelpers.getField(home, "slider");
        waitFor("the slot is removed", () -> slot.getParent() == null);
        // text() gives null when no view holds the text, so the slider's header is gone too.
        assertNull(text(root(home), "People you may know"));
    }
}
