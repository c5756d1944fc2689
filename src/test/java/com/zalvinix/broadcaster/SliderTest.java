package com.zalvinix.broadcaster;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Home's news slider: people cards and the sponsored card, from the feed set with /admin/feed. */
@RunWith(RobolectricTestRunner.class)
public class SliderTest {
    private String person;

    @Before public void host() {
        TestServer.start();
        TestServer.signIn(TestServer.name("sme"));
        person = TestServer.name("sp");
        TestServer.account(person);
    }

    @After public void defaultFeed() { ChatUi.post("/admin/feed", null); }

    private static JSONObject ad() { return ChatUi.get("/admin/feed", null).optJSONObject("ad"); }

    @Test public void peopleCardOpensProfileAndPaidCardCountsViewAndClick() {
        ChatUi.post("/admin/feed", null, "enabled", "true", "type", "paid", "advertiser", "Acme", "headline", "Big sale",
                "imageUrl", "/ads/sale.png", "link", "https://acme.test/sale");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = ChatUi.root(home);
        ChatUi.waitText(home, "People you may know  ·  Sponsored");
        shadowOf(home).clearNextStartedActivities();

        ((View) ChatUi.exact(root, person).getParent()).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(PersonProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(person, i.getStringExtra(PersonProfileActivity.EXTRA_USER));

        ChatUi.until("the view is counted", () -> ad().optInt("views") == 1);
        ((View) ChatUi.exact(root, "Sponsored · Acme").getParent()).performClick();
        ChatUi.until("the link opens", () -> shadowOf(home).peekNextStartedActivity() != null);
        i = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://acme.test/sale", i.getDataString());
        assertEquals(1, ad().optInt("clicks"));
    }

    @Test public void googleCardRemovesItself() {
        ChatUi.post("/admin/feed", null, "type", "google", "unitId", "ca-app-pub-0000/1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ChatUi.waitText(home, "People you may know  ·  Sponsored");
        ChatUi.until("the ad card is gone", () -> ChatUi.exact(ChatUi.root(home), "Ad") == null);
        assertNotNull(ChatUi.exact(ChatUi.root(home), person));
    }

    @Test public void disabledFeedRemovesTheSlot() {
        ChatUi.post("/admin/feed", null, "enabled", "false");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LinearLayout slot = ReflectionHelpers.getField(home, "slider");
        ChatUi.until("the slot is removed", () -> slot.getParent() == null);
        assertNull(ChatUi.find(ChatUi.root(home), "People you may know"));
    }
}
