/*
 * Account settings panel that connects or disconnects Trakt and SIMKL by device-code sign-in and
 * can start a manual sync. `render` rebuilds the status screen, and `login` replaces it with a
 * code screen. A worker task then calls `begin` and polls on the provider's interval until
 * approval, cancel, detach or expiry. The main thread and the worker share `generation` and
 * `pending`, and every posted callback checks that its generation is still current. While the view
 * is attached, a preference listener re-renders when a status or token key changes.
 */
package com.rentalin.tv.torrent;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalin.tv.supporter.SupporterCatalog;
import com.rentalin.tv.supporter.SupporterState;
import com.rentalin.tv.supporter.SupporterStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class TrackingView extends LinearLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences accountPrefs;
    /**
     * A null key carries no name to match, so it is ignored. Posting through `main` makes `render`
     * run on the main thread.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener updates = (preferences, key) -> {
        if (key != null && (key.endsWith("_status") || key.endsWith("_token"))) {
            main.post(this::render);
        }
    };
    /**
     * Bumped by each sign-in, cancel and detach. It is volatile because the worker thread reads
     * it.
     */
    private volatile int generation;
    /**
     * The running sign-in task. While it is running, `render` refuses to run, so a preference
     * change cannot wipe the code screen.
     */
    private volatile Future<?> pending;

    public TrackingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        accountPrefs = TrackingAccounts.prefs(context);
        render();
    }

    /**
     * Converts dp to pixels: at density 2.0, 16 becomes 32.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        view.setPadding(dp(16), dp(10), dp(16), dp(10));
        return view;
    }

    private void action(String value, Runnable handler) {
        TextView view = text(value, 17);
        view.setTypeface(null, Typeface.BOLD);
        view.setFocusable(true);
        view.setClickable(true);
        StateListDrawable background = new StateListDrawable();
        // The state list picks its first matching state, so the focused state is added before the
        // empty catch-all. Focused buttons use the current supporter theme's start colour, and
        // others use dark grey.
        for (boolean focused : new boolean[]{true, false}) {
            GradientDrawable state = new GradientDrawable();
            state.setCornerRadius(dp(24));
            state.setColor(focused ? SupporterCatalog.INSTANCE
                    .theme(((SupporterState)
                            SupporterStore.INSTANCE.getState().getValue())
                            .getEffective().getTheme()).getStart() : 0xFF25252D);
            background.addState(focused ? new int[]{android.R.attr.state_focused} : new int[0], state);
        }
        view.setBackground(background);
        // Width -1 is `MATCH_PARENT`; the height is a fixed 52dp.
        LayoutParams params = new LayoutParams(-1, dp(52));
        params.setMargins(dp(8), dp(6), dp(8), dp(6));
        addView(view, params);
        view.setOnClickListener(item -> handler.run());
    }

    private void render() {
        if (pending != null && !pending.isDone()) return;
        removeAllViews();
        addView(text("Connect an account to sync watched titles and record completed movies and episodes. Accounts stay separate from your Phantom login.", 15));
        for (String service : new String[]{"trakt", "simkl"}) {
            String name = service.equals("trakt") ? "Trakt" : "SIMKL";
            boolean connected = TrackingAccounts.connected(getContext(), service);
            addView(text(name + " · " + (connected ? "Connected" : "Not connected"), 20));
            if (connected) {
                addView(text(accountPrefs.getString(service + "_status", "Ready to sync"), 14));
                // `render` is called directly after disconnect so the screen updates even if no
                // listened-for key changes.
                action("Disconnect " + name, () -> {
                    TrackingAccounts.disconnect(getContext(), service);
                    render();
                });
            } else action("Connect " + name, () -> login(service));
        }
        action("Sync watch history now", () -> TrackingAccounts.sync(getContext()));
        action("Open Trakt", () -> open("https://trakt.tv"));
        action("Open SIMKL", () -> open("https://simkl.com"));
    }

    private void open(String url) {
        try {
            // When no activity can open the URL, as on a TV without a browser, a toast suggests
            // using a phone instead.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            Toast.makeText(getContext(), "Open " + url + " on your phone", Toast.LENGTH_LONG).show();
        }
    }

    private void login(String service) {
        // Each sign-in attempt gets its own generation; stale callbacks compare against it and bail out.
        int token = ++generation;
        removeAllViews();
        TextView message = text("Preparing secure sign-in…", 18);
        addView(message);
        // Cancel invalidates the current generation and interrupts the worker's sleep or poll. It
        // clears `pending` so that `render` is not blocked.
        action("Cancel", () -> {
            generation++;
            if (pending != null) pending.cancel(true);
            pending = null;
            render();
        });
        pending = worker.submit(() -> {
            try {
                JSONObject session = TrackingAccounts.begin(service);
                // The deadline uses `elapsedRealtime`, so clock changes don't affect it. With
                // `expires_in` 600 the deadline is now plus 600000 ms; a missing value gives 900
                // seconds.
                long expires = SystemClock.elapsedRealtime() + session.optInt("expires_in", 900) * 1000L;
                // The poll interval is never below five seconds, even if the provider asks for
                // less.
                int delay = Math.max(5, session.optInt("interval", 5));
                main.post(() -> {
                    if (token != generation) return;
                    String url = TrackingAccounts.activationUrl(service, session);
                    String code = session.optString("user_code");
                    message.setText("Visit " + url + "\n\nEnter code: " + code
                            + "\n\nWaiting for you to approve the connection…");
                    message.setTextIsSelectable(true);
                    Linkify.addLinks(message, Linkify.WEB_URLS);
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                    action("Open sign-in page", () -> open(url));
                    action("Copy activation code", () -> {
                        ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("Activation code", code));
                        Toast.makeText(getContext(), "Activation code copied", Toast.LENGTH_SHORT).show();
                    });
                });
                // Polling stops on cancel or detach (a generation change or interrupt) or when the
                // code expires.
                while (token == generation && !Thread.currentThread().isInterrupted()
                        && SystemClock.elapsedRealtime() < expires) {
                    Thread.sleep(delay * 1000L);
                    JSONObject result;
                    try {
                        result = TrackingAccounts.poll(service, session);
                    } catch (TrackingAccounts.ApiException error) {
                        // Rate limiting slows polling by five seconds each time, for example 5,
                        // then 10, then 15. Any other API error goes to the failure screen.
                        if (error.status != 429) throw error;
                        delay += 5;
                        continue;
                    }
                    // A null result means approval is still outstanding.
                    if (result == null) continue;
                    // Stores the account only if this attempt is still current and the prefs
                    // instance has not changed. Either way the task ends here.
                    if (token == generation
                            && accountPrefs == TrackingAccounts.prefs(getContext())) {
                        TrackingAccounts.connect(getContext(), service, result);
                        main.post(() -> {
                            if (token == generation) {
                                pending = null;
                                render();
                            }
                        });
                    }
                    return;
                }
                // The exception is thrown only when the attempt is still current, so a cancel
                // leaves the loop quietly without an error screen.
                if (token == generation) throw new Exception("Code expired. Please try again.");
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag. No UI is shown, because cancel or detach already
                // handled the screen.
                Thread.currentThread().interrupt();
            } catch (Exception failure) {
                main.post(() -> {
                    if (token != generation) return;
                    pending = null;
                    // API errors ask for a retry. Expiry and other failures blame the code or the
                    // provider.
                    message.setText("Could not connect. " + (failure instanceof TrackingAccounts.ApiException
                            ? "Please retry sign-in." : "The code expired or the provider is unavailable."));
                    action("Try again", () -> login(service));
                });
            }
        });
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again after a detach needs a new worker; the detach shut the old one down.
        if (worker.isShutdown()) worker = Executors.newSingleThreadExecutor();
        // Registered only while attached; the detach removes the listener again.
        accountPrefs.registerOnSharedPreferenceChangeListener(updates);
    }

    @Override protected void onDetachedFromWindow() {
        // Invalidating the generation makes any queued or running callback bail out. Clearing the
        // handler's messages drops posted UI updates, and `shutdownNow` interrupts the worker.
        generation++;
        if (pending != null) pending.cancel(true);
        accountPrefs.unregisterOnSharedPreferenceChangeListener(updates);
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        super.onDetachedFromWindow();
    }
}
