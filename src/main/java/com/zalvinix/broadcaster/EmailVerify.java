/*
 * Shows the email-address and 6-digit-code dialogs used both when creating an account and when a
 * signed-in account has no confirmed email. register and maybePrompt are the entry points. Each
 * one sends its requests through a shared background thread and handles the reply on the UI
 * thread, then moves from the address dialog to a code dialog through askSignupCode or
 * askChangeCode. askEmail and askCode build the dialogs with box and replace their button
 * listeners after show(), so a dialog stays open until a handler dismisses it, and errors and
 * progress appear in its err line. The static askedThisRun limits maybePrompt to one check per
 * process and is also set by a successful signup.
 */
package com.zalvinix.broadcaster;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** The email confirmation dialogs, shared by registration and by the
 *  'add your email' flow, so both ask the same questions the same way. */
final class EmailVerify {
    /**
     * One static thread shared by every flow in this class, so requests run one after another in
     * the order they are sent.
     */
    private static final java.util.concurrent.ExecutorService POOL =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Static, so it lasts for the whole process; set by maybePrompt before its request and by
     * signedIn.
     */
    private static boolean askedThisRun = false;

    private EmailVerify() {}

    /** Creates an account: asks for the address, then, when the server wants
     *  it, for the code sent to it. */
    static void register(Activity a, android.content.SharedPreferences prefs,
                         String host, String user, String pass,
                         Runnable onDone) {
        // Prefills the address from an earlier attempt that reached the code step.
        String pending = prefs.getString("pendingEmail", "");
        askEmail(a, "Create your account", "Your email address. We send you a "
                        + "6-digit code to confirm it - the account is ready "
                        + "once you type it in.", pending, (email, dlg, err) -> {
            String body = Api.form(
                    "username", user, "password", pass, "email", email, "type", "chatter");
            POOL.execute(() -> {
                Api.Result r = Api.post(host, "/api/register", body, null);
                org.json.JSONObject j = r.json();
                a.runOnUiThread(() -> {
                    if (a.isFinishing()) return;
                    // 200 with verify true means the server wants a code. The address is saved as
                    // pendingEmail so a later register call prefills it.
                    if (r.code == 200 && j.optBoolean("verify", false)) {
                        // The account is not made yet - the code still has to
                        // come back from this address.
                        prefs.edit().putString("pendingEmail", email).apply();
                        dlg.dismiss();
                        // Uses the username and email from the reply when present, otherwise the
                        // values the user typed.
                        askSignupCode(a, prefs, host, j.optString("username", user),
                                j.optString("email", email), onDone);
                    } else if (r.code == 200 && !j.optString("token", "").isEmpty()) {
                        // No code needed: the server signed the account in directly.
                        dlg.dismiss();
                        // Any other reply keeps the dialog open and puts the server's error into
                        // its err line so the address can be corrected.
                        signedIn(a, prefs, host, j, onDone);
                    } else err.setText(r.error());
                });
            });
        });
    }

    /** Asks for the 6-digit code that finishes creating the account. */
    private static void askSignupCode(Activity a, android.content.SharedPreferences prefs,
                                      String host, String user, String email,
                                      Runnable onDone) {
        String what = "We sent a 6-digit code to " + email + ". Type it here to "
                + "finish creating your account (look in the spam folder too).";
        askCode(a, "Check your email", what, new CodeHandler() {
            @Override public void confirm(String code, androidx.appcompat.app.AlertDialog dlg,
                                          TextView err) {
                // The code is tied to the account by username alone; there is no session yet.
                String body = Api.form("username", user, "code", code);
                POOL.execute(() -> {
                    Api.Result r = Api.post(host, "/api/register/verify", body, null);
                    org.json.JSONObject j = r.json();
                    a.runOnUiThread(() -> {
                        if (a.isFinishing()) return;
                        // Success needs both a 200 and a non-empty token; a 200 without a token is
                        // handled like an error.
                        if (r.code == 200 && !j.optString("token", "").isEmpty()) {
                            dlg.dismiss();
                            // The signup is complete, so the saved address is no longer needed to
                            // prefill a retry.
                            prefs.edit().remove("pendingEmail").apply();
                            signedIn(a, prefs, host, j, onDone);
                            Toast.makeText(a, "Welcome to Memoryq!",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            err.setText(r.error());
                            // A 404 closes the code dialog and repeats the error as a toast; other
                            // errors keep it open for another try.
                            if (r.code == 404) { dlg.dismiss();
                                Toast.makeText(a, r.error(), Toast.LENGTH_LONG).show(); }
                        }
                    });
                });
            }
            @Override public void resend(androidx.appcompat.app.AlertDialog dlg,
                                         TextView err) {
                String body = Api.form("username", user);
                POOL.execute(() -> {
                    Api.Result r = Api.post(host, "/api/register/resend", body, null);
                    // The dialog stays open. On success the message names the address from the
                    // reply, or else the one passed in.
                    a.runOnUiThread(() -> err.setText(r.code == 200
                            ? "A new code is on its way to "
                                    + r.json().optString("email", email) + "."
                            : r.error()));
                });
            }
        });
    }

    /** Signs in exactly the way a normal login does. */
    private static void signedIn(Activity a, android.content.SharedPreferences prefs,
                                 String host, org.json.JSONObject j, Runnable onDone) {
        // The host is stored before Account.apply so the session is saved together with the server
        // it belongs to.
        prefs.edit().putString("host", host).apply();
        Account.apply(prefs, j, j.optString("token"));
        askedThisRun = true; // just confirmed one
        // onDone is optional; null just ends the flow.
        if (onDone != null) onDone.run();
    }

    /** Runs once per app start: if this account still has no email, ask. */
    static void maybePrompt(Activity a) {
        if (askedThisRun) return;
        android.content.SharedPreferences prefs = a.getSharedPreferences("vstream", Activity.MODE_PRIVATE);
        String tok = prefs.getString("session", "");
        String role = prefs.getString("role", "");
        String host = prefs.getString("host", "");
        // Without a session or host, and for GUEST and ADMIN roles, it returns without setting
        // askedThisRun, so a later call after signing in can still ask.
        if (tok.isEmpty() || host.isEmpty() || "GUEST".equals(role) || "ADMIN".equals(role)) return;
        // Set before the request, so a failed or quiet check also uses up this run's single
        // prompt.
        askedThisRun = true;
        POOL.execute(() -> {
            Api.Result r = Api.get(host, "/api/email", tok);
            org.json.JSONObject j = r.json();
            // Stays silent when the request fails, the email is already verified, or the server
            // says none is needed.
            if (r.code != 200 || j.optBoolean("verified", false) || !j.optBoolean("needed", false)) return;
            String pending = j.optString("pending", "");
            a.runOnUiThread(() -> {
                if (a.isFinishing()) return;
                // If the server reports a pending address, the code dialog opens straight away
                // instead of asking for an address.
                if (!pending.isEmpty()) {
                    // A code was already sent - finish that first.
                    askChangeCode(a, host, tok, pending);
                    return;
                }
                // "Later" only closes the dialog; askedThisRun is already set, so it does not come
                // back this run.
                new androidx.appcompat.app.AlertDialog.Builder(a)
                        .setTitle("Add your email address")
                        .setMessage("It keeps your account safe and lets us reach you about "
                                + "your account. It takes a minute.")
                        .setPositiveButton("Add email", (d, w) -> askChangeEmail(a, host, tok))
                        .setNegativeButton("Later", null).show();
            });
        });
    }

    private static void askChangeEmail(Activity a, String host, String tok) {
        askEmail(a, "Add your email address", "We send you a 6-digit code to confirm it.",
                "", (email, dlg, err) -> {
            String body = Api.form("email", email);
            POOL.execute(() -> {
                // Unlike registration, this request carries the session token of the signed-in
                // account.
                Api.Result r = Api.post(host, "/api/email/start", body, tok);
                a.runOnUiThread(() -> {
                    if (a.isFinishing()) return;
                    if (r.code == 200) {
                        dlg.dismiss();
                        // The code dialog shows the reply's pending value, falling back to the
                        // address typed.
                        askChangeCode(a, host, tok, r.json().optString("pending", email));
                    } else err.setText(r.error());
                });
            });
        });
    }

    private static void askChangeCode(Activity a, String host, String tok, String masked) {
        askCode(a, "Check your email", "We sent a 6-digit code to " + masked
                        + ". Type it here (look in spam too).", new CodeHandler() {
            @Override public void confirm(String code, androidx.appcompat.app.AlertDialog dlg,
                                          TextView err) {
                String body = Api.form("code", code);
                POOL.execute(() -> {
                    Api.Result r = Api.post(host, "/api/email/confirm", body, tok);
                    a.runOnUiThread(() -> {
                        if (a.isFinishing()) return;
                        // Success only shows a toast; no preferences are changed here.
                        if (r.code == 200) {
                            dlg.dismiss();
                            Toast.makeText(a, "Email confirmed: "
                                    + r.json().optString("email", ""),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            err.setText(r.error());
                            // 404: ask for the address again
                            if (r.code == 404) {
                                dlg.dismiss();
                                askChangeEmail(a, host, tok);
                            }
                        }
                    });
                });
            }
            // "New code" here does not call the server: it closes this dialog and reopens the
            // address dialog, which sends a fresh start request when submitted.
            @Override public void resend(androidx.appcompat.app.AlertDialog dlg,
                                         TextView err) {
                dlg.dismiss();
                askChangeEmail(a, host, tok);
            }
        });
    }

    // ---- shared dialog plumbing ----

    private interface EmailHandler {
        void send(String email, androidx.appcompat.app.AlertDialog dlg, TextView err);
    }

    private interface CodeHandler {
        void confirm(String code, androidx.appcompat.app.AlertDialog dlg, TextView err);
        void resend(androidx.appcompat.app.AlertDialog dlg, TextView err);
    }

    /**
     * Stacks the message, the input field and the error line vertically; the same err view is what
     * the handlers write into.
     */
    private static android.widget.LinearLayout box(Activity a, String what,
                         android.widget.EditText field, TextView err) {
        // 20 dp of side padding, half of that on top, and none below so the dialog buttons sit
        // close.
        int pad = (int) (20 * a.getResources().getDisplayMetrics().density);
        android.widget.LinearLayout l = new android.widget.LinearLayout(a);
        l.setOrientation(android.widget.LinearLayout.VERTICAL);
        l.setPadding(pad, pad / 2, pad, 0);
        TextView t = new TextView(a);
        t.setText(what);
        l.addView(t);
        l.addView(field);
        // The error line is always visible; an empty text simply takes no space.
        err.setTextColor(0xFFC62828);
        err.setVisibility(View.VISIBLE);
        l.addView(err);
        return l;
    }

    private static void askEmail(Activity a, String title, String what, String prefill,
                                 EmailHandler h) {
        android.widget.EditText field = new android.widget.EditText(a);
        field.setHint("you@example.com");
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        field.setSingleLine(true);
        field.setText(prefill);
        TextView err = new TextView(a);
        androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(a)
                .setTitle(title).setView(box(a, what, field, err))
                .setPositiveButton("Send code", null).setNegativeButton("Cancel", null).create();
        dlg.show();
        // Validate before dismissing, so a typo does not lose the dialog.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String email = field.getText().toString().trim();
            if (!email.contains("@") || !email.contains(".")) {
                err.setText("Enter a valid email address");
                return;
            }
            // The handler either dismisses the dialog or replaces this text with an error.
            err.setText("Sending...");
            h.send(email, dlg, err);
        });
    }

    private static void askCode(Activity a, String title, String what, CodeHandler h) {
        android.widget.EditText field = new android.widget.EditText(a);
        field.setHint("6-digit code");
        field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        field.setSingleLine(true);
        TextView err = new TextView(a);
        androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(a)
                .setTitle(title).setView(box(a, what, field, err))
                .setPositiveButton("Confirm", null).setNeutralButton("New code", null)
                .setNegativeButton("Cancel", null).setCancelable(false).create();
        dlg.show();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Non-digits are stripped first, e.g. "123 456" becomes "123456"; the result must be
            // exactly 6 digits long.
            String code = field.getText().toString().replaceAll("[^0-9]", "");
            if (code.length() != 6) { err.setText("The code has 6 digits"); return; }
            err.setText("Checking...");
            h.confirm(code, dlg, err);
        });
        // The neutral button is also overridden, so "New code" keeps the dialog open unless the
        // handler closes it.
        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
            err.setText("Sending...");
            h.resend(dlg, err);
        });
    }

}
