/*
 * Screen where the user sets the server address, signs in, registers or joins as a guest, picks or
 * releases a channel from the pool, or enters a stream key by hand. All state lives in the
 * "vstream" preferences, which ServerFinder, Account and EmailVerify also read or write. Network
 * calls run on a private executor, and their results return through ui(), which drops them once
 * the activity is finishing or destroyed. The usual cycle is that onStart renders from prefs, then
 * refreshAccount fetches /api/me, renders again and calls loadPool, which fills the list through
 * showPool. Claim and release end by running refreshAccount again.
 */
package com.zalvinix.broadcaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Preference file shared with ServerFinder and Account. Keys used here include host, key,
     * keyManaged, session, role, username, notice, claimChannel, hoursLeft and warning.
     */
    private static final String PREFS = "vstream";
    /**
     * Sign-in modes. GUEST goes through /api/register with an extra type=guest field.
     */
    private static final int LOGIN = 0, REGISTER = 1, GUEST = 2;
    /**
     * Matches "CHANNEL-" plus digits, then "?token=" plus exactly 48 lowercase hex digits. It only
     * chooses the toast in save(), and a key that fails it is still saved.
     */
    private static final Pattern KEY_FORMAT =
            Pattern.compile("CHANNEL-\\d+\\?token=[0-9a-f]{48}");

    private SharedPreferences prefs;
    private EditText hostField, keyField, userField, passField;
    private TextView status, accWho, accMessage, claimText, poolHint, noticeText;
    private Button findBtn, signInBtn, registerBtn, guestBtn, releaseBtn;
    private View accountOut, accountIn, channelSection, keySection, noticeRow;
    private LinearLayout poolList;
    /**
     * Stops autoFind and findServer from overlapping. It is set on the UI thread and cleared
     * inside the ui() callback.
     */
    private volatile boolean searching = false;
    /**
     * Runs all network work off the UI thread and is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        hostField = findViewById(R.id.settingsHost);
        keyField = findViewById(R.id.settingsKey);
        userField = findViewById(R.id.accUser);
        passField = findViewById(R.id.accPass);
        status = findViewById(R.id.settingsStatus);
        accWho = findViewById(R.id.accWho);
        accMessage = findViewById(R.id.accMessage);
        claimText = findViewById(R.id.claimText);
        poolHint = findViewById(R.id.poolHint);
        noticeText = findViewById(R.id.noticeText);
        findBtn = findViewById(R.id.settingsFind);
        signInBtn = findViewById(R.id.accSignIn);
        registerBtn = findViewById(R.id.accRegister);
        guestBtn = findViewById(R.id.accGuest);
        releaseBtn = findViewById(R.id.releaseBtn);
        accountOut = findViewById(R.id.accountOut);
        accountIn = findViewById(R.id.accountIn);
        channelSection = findViewById(R.id.channelSection);
        keySection = findViewById(R.id.keySection);
        noticeRow = findViewById(R.id.noticeRow);
        poolList = findViewById(R.id.poolList);
        CheckBox showKey = findViewById(R.id.showKey);

        // Fields start from saved values; host() later prefers whatever is typed here over prefs.
        hostField.setText(prefs.getString("host", ""));
        keyField.setText(prefs.getString("key", ""));

        showKey.setOnCheckedChangeListener((button, on) -> {
            keyField.setTransformationMethod(on
                    ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            // Keeps the cursor at the end of the key after the visibility toggle.
            keyField.setSelection(keyField.getText().length());
        });

        findBtn.setOnClickListener(v -> findServer());
        View serverSection = findViewById(R.id.serverSection);
        // Tapping the status line shows or hides the manual server section.
        status.setOnClickListener(v ->
                serverSection.setVisibility(serverSection.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        signInBtn.setOnClickListener(v -> signIn(LOGIN));
        registerBtn.setOnClickListener(v -> signIn(REGISTER));
        guestBtn.setOnClickListener(v -> signIn(GUEST));
        // Viewer mode leaves without signing in or saving anything.
        findViewById(R.id.accViewer).setOnClickListener(v -> {
            Toast.makeText(this, "Viewer mode: you can watch and read chat", Toast.LENGTH_SHORT).show();
            finish();
        });
        findViewById(R.id.accSignOut).setOnClickListener(v -> signOut());
        releaseBtn.setOnClickListener(v -> confirmRelease());
        findViewById(R.id.noticeOk).setOnClickListener(v -> dismissNotice());
        findViewById(R.id.settingsSave).setOnClickListener(v -> save());
        findViewById(R.id.settingsHome).setOnClickListener(v -> {
            Intent i = new Intent(this, HomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity instead of stacking a
            // new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rendering from cached prefs first shows the last known state at once, before any network
        // reply arrives.
        render();
        showServer();
        // With no saved host, autoFind runs first and then calls refreshAccount itself once it
        // finds a server.
        if (prefs.getString("host", "").isEmpty()) autoFind();
        else refreshAccount();
    }

    private void showServer() {
        String shown = prefs.getString("host", "");
        status.setText(shown.isEmpty()
                ? "Server: connecting...  (tap for options)"
                : "Server: " + shown + " (found automatically)  \u00b7  tap to change");
    }

    // ----- Find the server automatically ---------------------------------------------

    private void autoFind() {
        // Force is passed so a visit to this screen always scans instead of waiting out
        // ServerFinder's 30 s window.
        if (searching) return;
        searching = true;
        executor.execute(() -> {
            String found = ServerFinder.ensure(prefs, true);
            ui(() -> {
                searching = false;
                if (found != null) {
                    hostField.setText(found);
                    showServer();
                    refreshAccount();
                } else {
                    status.setText("Cannot reach the server - check the internet connection  (tap for options)");
                }
            });
        });
    }

    private int dp(int d) {
        // Converts dp to pixels, for example dp(8) at density 2.625 gives 21.
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    /**
     * Every background result is applied through this method, so views of a finishing or destroyed
     * activity are never touched.
     */
    private void ui(Runnable r) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) r.run(); }); }

    private String host() {
        // A typed address wins; an empty field falls back to the saved host, which may itself be
        // empty.
        String h = hostField.getText().toString().trim();
        return h.isEmpty() ? prefs.getString("host", "") : h;
    }

    private void message(String m) { accMessage.setText(m); }

    /**
     * Only the three sign-in buttons are locked while a sign-in request is in flight.
     */
    private void setBusy(boolean busy) {
        signInBtn.setEnabled(!busy);
        registerBtn.setEnabled(!busy);
        guestBtn.setEnabled(!busy);
    }

    // ----- Account -------------------------------------------------------------------

    private void render() {
        // A signed-in user sees the account and channel sections, and a signed-out user sees the
        // manual key section instead. ADMIN, BROADCASTER and GUEST roles never see the pool. The
        // release button needs a claim and any role but BROADCASTER, because that channel is
        // assigned by the admin.
        boolean signed = Account.signedIn(prefs);
        String role = prefs.getString("role", "");
        boolean admin = "ADMIN".equals(role), fixed = "BROADCASTER".equals(role), guest = "GUEST".equals(role);
        accountOut.setVisibility(signed ? View.GONE : View.VISIBLE);
        accountIn.setVisibility(signed ? View.VISIBLE : View.GONE);
        keySection.setVisibility(signed ? View.GONE : View.VISIBLE);
        channelSection.setVisibility(signed ? View.VISIBLE : View.GONE);
        if (!signed) {
            // The key is reloaded from prefs, so unsaved edits are replaced and any key written
            // while signed in shows up.
            keyField.setText(prefs.getString("key", ""));
            return;
        }
        accWho.setText("Signed in as " + prefs.getString("username", "") + " (" + ChatClient.roleLabel(role) + ")");
        String notice = prefs.getString("notice", "");
        noticeRow.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
        noticeText.setText(notice);
        String claim = prefs.getString("claimChannel", "");
        // A value of -1 means no hours are known, and the "h left" part is then left out of the
        // text.
        int left = prefs.getInt("hoursLeft", -1);
        boolean warning = prefs.getBoolean("warning", false);
        releaseBtn.setVisibility(!claim.isEmpty() && !fixed ? View.VISIBLE : View.GONE);
        poolList.setVisibility(admin || fixed || guest ? View.GONE : View.VISIBLE);
        poolHint.setVisibility(admin || fixed || guest ? View.GONE : View.VISIBLE);
        if (admin) {
            claimText.setText("The admin account is managed in the web admin page. "
                    + "Sign in with another account to broadcast.");
        } else if (guest) {
            claimText.setText("Guest account: you can watch and chat. To broadcast, "
                    + "sign out and create a registered account.");
        } else if (fixed) {
            claimText.setText(claim.isEmpty()
                    ? "No channel is assigned to this account yet."
                    : "Your channel: " + claim + " (assigned by the admin).\n"
                    + "Tell your audience to look for " + claim + " in the app.");
        } else {
            // For example, claim CHANNEL-003 with 5 hours left and warning set gives "Your
            // channel: CHANNEL-003 - 5 h left", the audience line, and the pool warning line.
            claimText.setText(claim.isEmpty()
                    ? "You have no channel yet. Pick a free one below."
                    : "Your channel: " + claim + (left >= 0 ? " - " + left + " h left" : "") + "\n"
                    + "Tell your audience to look for " + claim + " in the app."
                    + (warning ? "\nBroadcast on it soon or it returns to the pool." : ""));
        }
    }

    private void showPool(JSONObject info) {
        // The list is rebuilt from scratch each time, so it holds no stale rows; if the reply has
        // no pool array, it stays empty.
        poolList.removeAllViews();
        boolean hasClaim = !prefs.getString("claimChannel", "").isEmpty();
        poolHint.setText(hasClaim ? "Release your channel to pick a different one."
                : "Pick a free channel. A channel not used for "
                + info.optLong("ttlHours", 48) + " hours returns to the pool.");
        JSONArray pool = info.optJSONArray("pool");
        if (pool == null) return;
        for (int i = 0; i < pool.length(); i++) {
            JSONObject ch = pool.optJSONObject(i);
            if (ch == null) continue;
            String id = ch.optString("channelId");
            String state = ch.optString("status");
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(4), dp(8), dp(4));
            TextView label = new TextView(this);
            label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            label.setTextSize(16);
            if ("YOURS".equals(state)) {
                label.setText(id + "     Yours"
                        + (ch.has("hoursLeft") ? " - " + ch.optInt("hoursLeft") + " h left" : ""));
                row.setBackgroundColor(0x331976D2);
            } else if ("TAKEN".equals(state)) {
                label.setText(id + "     Taken");
                label.setAlpha(0.55f);
            } else {
                label.setText(id + "     Free");
            }
            row.addView(label);
            if ("FREE".equals(state)) {
                Button pick = new Button(this);
                pick.setText("Pick");
                // Pick buttons are disabled while the user holds a claim, matching the hint that
                // asks them to release first.
                pick.setEnabled(!hasClaim);
                pick.setOnClickListener(v -> claim(id));
                row.addView(pick);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dp(2), 0, dp(2));
            poolList.addView(row, lp);
        }
    }

    private void refreshAccount() {
        // A signed-out user only needs a render. With no host, the method returns without
        // rendering or loading the pool.
        if (!Account.signedIn(prefs)) { render(); return; }
        String h = host();
        String token = prefs.getString("session", "");
        if (h.isEmpty()) return;
        executor.execute(() -> {
            Api.Result r = Api.get(h, "/api/me", token);
            // Prefs are updated on the worker thread before ui() renders, so render reads the new
            // values. A 401 signs the user out locally.
            if (r.code == 200) Account.apply(prefs, r.json(), null);
            else if (r.code == 401) Account.clear(prefs);
            ui(() -> {
                // Code 0 is shown as unreachable; any other reply clears the message.
                message(r.code == 0 ? "Cannot reach the server" : "");
                render();
                loadPool();
            });
        });
    }

    private void loadPool() {
        if (!Account.signedIn(prefs)) return;
        String role = prefs.getString("role", "");
        // These are the same roles that render hides the pool for, so the pool is never fetched
        // for them.
        if ("ADMIN".equals(role) || "BROADCASTER".equals(role) || "GUEST".equals(role)) return;
        String h = host();
        String token = prefs.getString("session", "");
        if (h.isEmpty()) return;
        executor.execute(() -> {
            Api.Result r = Api.get(h, "/api/pool", token);
            // Clearing happens on the worker thread, so the render in the 401 branch already shows
            // the signed-out view.
            if (r.code == 401) Account.clear(prefs);
            ui(() -> {
                if (r.code == 200) showPool(r.json());
                else if (r.code == 401) { render(); message("Your sign-in ended. Sign in again."); }
                else poolHint.setText(r.code == 0 ? "Cannot reach the server" : r.error());
            });
        });
    }

    /**
     * Sign-in checks input, makes sure a working host exists, then either hands off to e-mail
     * verification for REGISTER or posts the credentials for LOGIN and GUEST.
     */
    private void signIn(int mode) {
        String username = userField.getText().toString().trim();
        String password = passField.getText().toString();
        String typed = host();
        // The password is not trimmed, so leading or trailing spaces count, but a password of only
        // spaces is still non-empty.
        if (username.isEmpty() || password.isEmpty()) {
            message("Enter a username and a password");
            return;
        }
        setBusy(true);
        message(mode == LOGIN ? "Signing in..."
                : mode == GUEST ? "Joining as a guest..." : "Creating account...");
        executor.execute(() -> {
            String h = typed;
            // Make sure we have a working server.
            if (h.isEmpty() || !ServerFinder.isServer(h, 1500)) {
                ui(() -> message("Connecting to the server..."));
                String found = ServerFinder.ensure(prefs, true);
                if (found == null) {
                    ui(() -> {
                        setBusy(false);
                        message("Cannot reach stream-host.example - check the internet connection"
                                + " (or set the server address below).");
                    });
                    return;
                }
                h = found;
                ui(() -> { hostField.setText(found); showServer(); });
            }
            if (mode == REGISTER) {
                // Registration continues in the e-mail verification flow.
                final String regHost = h;
                ui(() -> {
                    setBusy(false);
                    message("");
                    // The callback clears the password and reloads the account views once
                    // verification finishes.
                    EmailVerify.register(this, prefs, regHost, username, password, () -> {
                        passField.setText("");
                        render();
                        loadPool();
                    });
                });
                return;
            }
            String body = mode == GUEST
                    ? Api.form("username", username, "password", password, "type", "guest")
                    : Api.form("username", username, "password", password);
            // Both REGISTER and GUEST reach this point only as GUEST, since REGISTER returned
            // above; GUEST posts to /api/register.
            Api.Result r = Api.post(h, (mode == LOGIN ? "/api/login" : "/api/register"), body, null);
            JSONObject info = r.json();
            // Success requires a 200 and a non-empty token; only then is the host that worked
            // saved.
            if (r.code == 200 && !info.optString("token", "").isEmpty()) {
                prefs.edit().putString("host", h).apply();
                Account.apply(prefs, info, info.optString("token"));
                ui(() -> {
                    passField.setText("");
                    message("");
                    setBusy(false);
                    render();
                    loadPool();
                });
            } else {
                final String err = r.error();
                ui(() -> {
                    setBusy(false);
                    message(err);
                });
            }
        });
    }

    private void signOut() {
        // Host and token are read before the task starts.
        String h = host();
        String token = prefs.getString("session", "");
        executor.execute(() -> {
            // The logout reply is ignored and the local account is cleared regardless, so sign-out
            // also works offline.
            if (!h.isEmpty()) Api.post(h, "/api/logout", "", token);
            Account.clear(prefs);
            ui(() -> {
                poolList.removeAllViews();
                message("");
                render();
            });
        });
    }

    private void claim(String channelId) {
        String h = host();
        String token = prefs.getString("session", "");
        message("");
        executor.execute(() -> {
            // The server decides whether the channel is still free; a Pick tapped on an outdated
            // list gets the server's error here.
            Api.Result r = Api.post(h, "/api/claim", Api.form("channel", channelId), token);
            if (r.code == 200) {
                ui(() -> Toast.makeText(this, "You are on " + channelId, Toast.LENGTH_SHORT).show());
                // On success, refreshAccount reloads the claim and the pool, which disables the
                // remaining Pick buttons.
                refreshAccount();
            } else {
                // On any failure, the list is reloaded so it reflects the server's current pool.
                if (r.code == 401) Account.clear(prefs);
                final String err = r.error();
                ui(() -> {
                    message(err);
                    render();
                    loadPool();
                });
            }
        });
    }

    private void confirmRelease() {
        String claim = prefs.getString("claimChannel", "");
        new AlertDialog.Builder(this)
                .setTitle("Release " + claim + "?")
                .setMessage("Your key stops working and anyone can pick this channel.")
                .setNegativeButton("Keep it", null)
                .setPositiveButton("Release", (d, w) -> release())
                .show();
    }

    private void release() {
        String h = host();
        String token = prefs.getString("session", "");
        executor.execute(() -> {
            Api.Result r = Api.post(h, "/api/release", "", token);
            // A 409 reply gets no error message, like a 200; the account is refreshed either way.
            if (r.code != 200 && r.code != 409) {
                final String err = r.error();
                ui(() -> message(err));
            }
            refreshAccount();
        });
    }

    private void dismissNotice() {
        String h = host();
        String token = prefs.getString("session", "");
        // The notice is removed locally first so it disappears at once; the acknowledgement is
        // sent without checking the reply.
        prefs.edit().remove("notice").apply();
        render();
        executor.execute(() -> Api.post(h, "/api/ack", "", token));
    }

    // ----- Server host ---------------------------------------------------------------

    private void save() {
        String h = hostField.getText().toString().trim();
        // The host is saved even when empty, which makes onStart run autoFind on the next visit.
        SharedPreferences.Editor ed = prefs.edit().putString("host", h);
        String key = "";
        // The key is written only while the key section is visible, that is, when signed out.
        // keyManaged is set to false to mark the key as typed by hand.
        if (keySection.getVisibility() == View.VISIBLE) {
            key = keyField.getText().toString().trim();
            ed.putString("key", key).putBoolean("keyManaged", false);
        }
        ed.apply();
        // For example, "CHANNEL-7?token=abc" fails the pattern and gets the long warning toast,
        // though it was already saved.
        if (!key.isEmpty() && !KEY_FORMAT.matcher(key).matches()) {
            Toast.makeText(this, "Saved. The key does not look like CHANNEL-001?token=... - check it",
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private void findServer() {
        if (searching) return;
        searching = true;
        findBtn.setEnabled(false);
        status.setText("Searching for the server...");
        // Only the typed text is passed; find returns it only if it still answers, and the domain
        // and LAN scan are tried otherwise.
        String saved = hostField.getText().toString().trim();
        executor.execute(() -> {
            String found = ServerFinder.find(saved);
            ui(() -> {
                searching = false;
                findBtn.setEnabled(true);
                if (found != null) {
                    hostField.setText(found);
                    // find does not save what it finds, so the host is stored here.
                    prefs.edit().putString("host", found).apply();
                    showServer();
                    refreshAccount();
                } else {
                    status.setText("Cannot reach stream-host.example - check the internet connection");
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running requests, and ui() drops any results that still arrive.
        executor.shutdownNow();
    }
}
