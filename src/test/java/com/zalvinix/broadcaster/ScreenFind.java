package com.zalvinix.broadcaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Finding views by their text, the dialog in front, and moving the main looper's clock on. */
final class ScreenFind {
    private ScreenFind() { }

    /** The first TextView under root whose text contains part, or null. */
    static TextView text(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), part);
                if (t != null) return t;
            }
        }
        return null;
    }

    static TextView text(Activity a, String part) { return text(a.getWindow().getDecorView(), part); }

    static EditText edit(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) root).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The latest dialog if it is showing and holds the text. */
    static Dialog dialog(String part) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && text(d.getWindow().getDecorView(), part) != null ? d : null;
    }

    static View root(Dialog d) { return d.getWindow().getDecorView(); }

    static void button(Dialog d, int which) {
        ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog delivers the click through a message
    }

    /** Runs the main looper's tasks due within the next ms (polls posted with a delay). */
    static void tick(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static String admin(String path, String... kv) { return Api.post(TestServer.HOST, path, Api.form(kv), null).body; }
}
