/*
 * Starts the local test server and points the app's host preference at it, or at a host given as a
 * system property. It then opens HomeActivity and runs the main looper for about three seconds so
 * replies can land. Finally it prints the visible texts and renders the screen to a PNG.
 */
package com.zalvinix.broadcaster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test: starts the stand-in server, opens the app as a phone would
 * (VStreamApp, then HomeActivity) with the "host" preference set, prints the texts Home shows and writes
 * target/home.png. Run with: mvn test -Dtest=HomeLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeLauncher {
    /**
     * NATIVE graphics mode lets draw() produce real pixels for the image.
     */
    @Test public void launch() throws Exception {
        TestServer.start();
        String host = System.getProperty("host", TestServer.HOST);
        TestServer.prefs().edit().putString("host", host).apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idles the main looper every 50 ms for 3000 ms, because asynchronous loads post their
        // results back onto it.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = home.getWindow().getDecorView();
        print(root);
        // Each side is at least 1 pixel, because createBitmap rejects a zero width or height.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/home.png");
    }

    /**
     * Depth-first walk; a view that is not visible is skipped along with all its children.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
