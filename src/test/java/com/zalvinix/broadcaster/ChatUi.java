package com.zalvinix.broadcaster;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Shared by the chat tests: finding views by text, dialogs, popup menus, and waiting while polls run. */
final class ChatUi {
    private ChatUi() { }

    /** The first TextView under root whose text contains part, or null. */
    static TextView find(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), part);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first TextView under root whose whole text is exactly text, or null. */
    static TextView exact(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = exact(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first EditText under root whose hint contains part. */
    static EditText byHint(View root, String part) {
        if (root instanceof EditText && String.valueOf(((EditText) root).getHint()).contains(part)) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = byHint(((ViewGroup) root).getChildAt(i), part);
                if (e != null) return e;
            }
        }
        return null;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Runs the main looper on, 250 ms of app time a step (so polls fire), until cond holds; 15 s real time. */
    static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Waits for a TextView holding part under the given root and returns it. */
    static TextView waitText(Supplier<View> root, String part) {
        until("\"" + part + "\"", () -> find(root.get(), part) != null);
        return find(root.get(), part);
    }

    static TextView waitText(Activity a, String part) { return waitText(() -> root(a), part); }

    static void waitToast(String text) { until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast())); }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    /** Waits until the latest dialog shows a text containing part. */
    static AlertDialog waitDialog(String part) {
        until("dialog " + part, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && find(d.getWindow().getDecorView(), part) != null;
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the first EditText of the latest dialog. */
    static void type(String text) {
        EditText e = first(dialog().getWindow().getDecorView());
        assertNotNull("no input", e);
        e.setText(text);
    }

    private static EditText first(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = first(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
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
        View list = a.findViewById(R.id.panelMessages);
        ((View) waitText(() -> list, text).getParent()).performLongClick();
        item(action);
    }

    // ---------- the server, as the other accounts ----------

    static JSONObject post(String path, String token, String... kv) {
        Api.Result r = Api.post(TestServer.HOST, path, Api.form(kv), token);
        if (r.code != 200) fail(path + ": " + r.code + " " + r.body);
        return r.json();
    }

    static int code(String path, String token, String... kv) { return Api.post(TestServer.HOST, path, Api.form(kv), token).code; }

    static JSONObject get(String path, String token) { return Api.get(TestServer.HOST, path, token).json(); }

    /** A group owned by the token's user, with the given members (token -> username pairs) already in it. */
    static String group(String ownerToken, String title, boolean priv, String... memberTokensAndNames) {
        String id = post("/api/chat/groups/create", ownerToken, "title", title, "private", String.valueOf(priv)).optString("id");
        for (int i = 0; i + 1 < memberTokensAndNames.length; i += 2) {
            post("/api/chat/groups/invite/user", ownerToken, "room", id, "username", memberTokensAndNames[i + 1]);
            post("/api/chat/invitations/accept", memberTokensAndNames[i], "room", id);
        }
        return id;
    }
}
