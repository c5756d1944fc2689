package com.zalvinix.broadcaster;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The tests' hands on the app: opening screens, finding shown views, dialogs, menus, toasts, and waiting. */
final class Screens {
    private Screens() { }

    /** The screen's intent with extras (String or Long values, name-value pairs). */
    static Intent intent(Class<?> screen, Object... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int k = 0; k + 1 < extras.length; k += 2) {
            if (extras[k + 1] instanceof Long) i.putExtra((String) extras[k], (Long) extras[k + 1]);
            else i.putExtra((String) extras[k], (String) extras[k + 1]);
        }
        return i;
    }

    static <T extends Activity> T open(Class<T> screen, Object... extras) {
        return Robolectric.buildActivity(screen, intent(screen, extras)).setup().get();
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The first shown view of the type under v that matches, or null. */
    static <T extends View> T first(View v, Class<T> type, Predicate<T> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && match.test(type.cast(v))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), type, match);
            if (t != null) return t;
        }
        return null;
    }

    /** The first shown TextView under root whose text contains part, or null. */
    static TextView text(View root, String part) { return first(root, TextView.class, t -> t.getText().toString().contains(part)); }

    static TextView text(Activity a, String part) { return text(root(a), part); }

    /** The first shown TextView under root whose whole text is this, or null. */
    static TextView exact(View root, String whole) { return first(root, TextView.class, t -> t.getText().toString().equals(whole)); }

    /** The first shown EditText under root whose hint contains part ("" for any). */
    static EditText edit(View root, String part) { return first(root, EditText.class, e -> String.valueOf(e.getHint()).contains(part)); }

    /** The first shown view under root with this content description. */
    static View desc(View root, String d) { return first(root, View.class, v -> d.contentEquals(String.valueOf(v.getContentDescription()))); }

    /** Runs the main looper on, 250 ms of app time a step (so polls fire), until cond holds; fails after 15 s. */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Waits for a shown TextView holding part under root and returns it. */
    static TextView waitText(View root, String part) {
        waitFor("\"" + part + "\"", () -> text(root, part) != null);
        return text(root, part);
    }

    static TextView waitText(Activity a, String part) { return waitText(root(a), part); }

    static View waitDesc(Activity a, String d) {
        waitFor(d, () -> desc(root(a), d) != null);
        return desc(root(a), d);
    }

    static void waitToast(String text) { waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /** Waits for the screen to start another and returns its intent. */
    static Intent started(Activity a) {
        waitFor("a started screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    /** Waits until the latest dialog is showing a text containing part. */
    static AlertDialog waitDialog(String part) {
        waitFor("dialog " + part, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && text(d.getWindow().getDecorView(), part) != null;
        });
        return dialog();
    }

    /** Taps the list item of the latest dialog whose label contains part. */
    static void item(String part) {
        ListView lv = dialog().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (String.valueOf(lv.getAdapter().getItem(i)).contains(part)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no item " + part);
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog delivers the click through a message
    }

    /** Types into the first EditText of the latest dialog. */
    static void type(String text) {
        EditText e = edit(dialog().getWindow().getDecorView(), "");
        assertNotNull("no input", e);
        e.setText(text);
    }

    /** Taps the item of the latest popup menu whose title contains part. */
    static void menu(String part) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no popup menu", p);
        for (int i = 0; i < p.getMenu().size(); i++) {
            if (String.valueOf(p.getMenu().getItem(i).getTitle()).contains(part)) {
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + part);
    }

    /** Long-presses the chat bubble holding the text, then taps the menu entry. */
    static void onMessage(Activity a, String text, String action) {
        ((View) waitText(a.findViewById(R.id.panelMessages), text).getParent()).performLongClick();
        item(action);
    }
}
