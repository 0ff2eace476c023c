/*
 * Keeps Trakt and Simkl connections for the signed-in, non-anonymous Firebase user in step with a
 * remote tracking endpoint, using one SharedPreferences file per user ID. publish records a local
 * connect or disconnect as a pending marker, then calls refresh. At most once a minute and on one
 * background thread, refresh sends each provider's pending change or reads its remote state. It
 * then restores remote credentials into, or clears them from, the local store through
 * TrackingAccounts. A result is dropped if the signed-in user changed meanwhile, and a failed
 * change stays pending for the next refresh.
 */
package com.rentalin.tv.torrent;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Syncs Trakt/Simkl connection state with the account tracking API. */
public final class TrackingConnections {
    private static final String ORIGIN = "https://cloud-functions.example/api";
    /**
     * One thread runs refresh jobs in turn, so two jobs never send requests in parallel.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds each preferences file that has a job queued or running, so a second refresh for the
     * same user is skipped until that job's finally block removes it.
     */
    private static final Set<SharedPreferences> busy = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final OkHttpClient http = new OkHttpClient.Builder()
            .callTimeout(35, TimeUnit.SECONDS).build();
    private static Context app;
    private static boolean started;

    /**
     * Runs once per process. The listener clears the throttle stamp and refreshes whenever auth
     * reports a signed-in, non-anonymous user.
     */
    public static synchronized void start(Context context) {
        if (started) return;
        started = true;
        app = context.getApplicationContext();
        FirebaseAuth.getInstance().addAuthStateListener(auth -> {
            FirebaseUser user = auth.getCurrentUser();
            if (user == null || user.isAnonymous()) return;
            app.getSharedPreferences("tracking_" + user.getUid(), Context.MODE_PRIVATE)
                    .edit().remove("cloud_checked_at").apply();
            refresh(app);
        });
    }

    public static void publish(Context context, String provider, boolean connect) {
        start(context);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.isAnonymous()) return;
        SharedPreferences preferences = context.getSharedPreferences(
                "tracking_" + user.getUid(), Context.MODE_PRIVATE);
        // The random UUID makes each marker unique, so refresh can tell whether a newer publish
        // replaced it while a request was in flight.
        preferences.edit().putString(provider + "_cloud_pending",
                (connect ? "connect:" : "disconnect:") + UUID.randomUUID()).remove("cloud_checked_at").apply();
        refresh(context);
    }

    private static boolean current(String uid) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null && user.getUid().equals(uid);
    }

    /**
     * Sends the request with the user's ID token without forcing a refresh, waiting up to 15
     * seconds for it. With neither POST nor DELETE the builder stays a GET. The user is checked
     * before sending and again after the response, so a reply that arrives after an account switch
     * becomes an error.
     */
    private static JSONObject remote(String uid, String provider, String method, JSONObject json) throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || !user.getUid().equals(uid)) throw new IOException("Account changed");
        String token = Tasks.await(user.getIdToken(false), 15, TimeUnit.SECONDS).getToken();
        Request.Builder builder = new Request.Builder()
                .url(ORIGIN + "/v1/account/tracking/" + provider)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json");
        if (method.equals("POST")) {
            builder.post(RequestBody.create(MediaType.parse("application/json"), json.toString()));
        } else if (method.equals("DELETE")) {
            builder.delete();
        }
        try (Response response = http.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("Connection sync unavailable (" + response.code() + ")");
            if (!current(uid)) throw new IOException("Account changed");
            return new JSONObject(response.body().string());
        }
    }

    public static void refresh(Context context) {
        start(context);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.isAnonymous()) return;
        String uid = user.getUid();
        SharedPreferences preferences = context.getSharedPreferences("tracking_" + uid, Context.MODE_PRIVATE);
        // Skips when the last check started under 60 seconds ago. A missing stamp reads as 0, so
        // the first call goes ahead.
        if (System.currentTimeMillis() - preferences.getLong("cloud_checked_at", 0L) < 60_000L) return;
        if (!busy.add(preferences)) return;
        // Stamping before the job is queued makes calls in the next minute return early, even
        // while the job is still running.
        preferences.edit().putLong("cloud_checked_at", System.currentTimeMillis()).apply();
        worker.execute(() -> {
            boolean changed = false;
            try {
                for (String provider : new String[]{"trakt", "simkl"}) {
                    // Returning here still runs the finally block, which releases the busy entry.
                    if (!current(uid)) return;
                    String pending = preferences.getString(provider + "_cloud_pending", "");
                    try {
                        JSONObject state;
                        // A pending disconnect sends DELETE and a pending connect posts the local
                        // credential. With nothing pending, the remote state is only read.
                        if (pending.startsWith("disconnect:")) {
                            state = remote(uid, provider, "DELETE", null);
                        } else if (pending.startsWith("connect:")) {
                            state = remote(uid, provider, "POST", new JSONObject()
                                    .put("credential", TrackingAccounts.token(preferences, provider)));
                        } else {
                            state = remote(uid, provider, "GET", null);
                        }
                        // A changed marker means publish ran during the request. This result is
                        // dropped and the newer marker is left for a later refresh.
                        if (!pending.equals(preferences.getString(provider + "_cloud_pending", ""))) continue;
                        // Upload an existing local connection when the cloud has none yet.
                        if (!state.optBoolean("exists") && !preferences.getBoolean(provider + "_cloud_known", false)
                                && !TrackingAccounts.token(preferences, provider).optString("access_token").isEmpty()) {
                            state = remote(uid, provider, "POST", new JSONObject()
                                    .put("migrate", true)
                                    .put("credential", TrackingAccounts.token(preferences, provider)));
                        }
                        // The marker is cleared only if it survived both requests. _cloud_known
                        // records whether the remote side holds a record, which stops the
                        // migration upload from repeating.
                        if (!current(uid) || !pending.equals(preferences.getString(provider + "_cloud_pending", ""))) continue;
                        preferences.edit().remove(provider + "_cloud_pending")
                                .putBoolean(provider + "_cloud_known", state.optBoolean("exists")).apply();
                        // An enabled remote credential replaces the local one when the access
                        // tokens differ. A record that exists but is not enabled clears a locally
                        // stored token.
                        if (state.optBoolean("enabled")) {
                            JSONObject credential = state.getJSONObject("credential");
                            if (!credential.optString("access_token").equals(
                                    TrackingAccounts.token(preferences, provider).optString("access_token"))) {
                                TrackingAccounts.restore(preferences, provider, credential);
                                changed = true;
                            }
                        } else if (state.optBoolean("exists") && preferences.contains(provider + "_token")) {
                            TrackingAccounts.clearLocal(preferences, provider);
                            changed = true;
                        }
                    } catch (Exception ignored) {
                        // Leave the pending change in place so a later refresh retries it.
                        if (current(uid)) preferences.edit().putString(provider + "_status",
                                "Account connection sharing pending; automatic retry scheduled").apply();
                    }
                }
            } finally {
                // The busy entry is released first so a later refresh can start. A local sync runs
                // only when some credential was restored or cleared.
                busy.remove(preferences);
                if (current(uid)) {
                    if (changed) TrackingAccounts.sync(app);
                    // Clear the throttle so pending changes are retried on the next refresh.
                    if (preferences.contains("trakt_cloud_pending") || preferences.contains("simkl_cloud_pending")) {
                        preferences.edit().remove("cloud_checked_at").apply();
                    }
                }
            }
        });
    }

    /** Fetches the shared credential for the signed-in account; null when not signed in. */
    static JSONObject latest(SharedPreferences preferences, String provider) throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // An anonymous user also gets null.
        if (user == null || user.isAnonymous()) return null;
        // The comparison is by reference, so the caller must pass the instance
        // getSharedPreferences returns for the signed-in user's tracking file. Otherwise the call
        // fails as an account change.
        if (app == null || preferences != app.getSharedPreferences(
                        "tracking_" + user.getUid(), Context.MODE_PRIVATE)) {
            throw new IOException("Account changed");
        }
        JSONObject state = remote(user.getUid(), provider, "GET", null);
        // A remote record that is missing or disabled throws, asking the user to reconnect.
        if (!state.optBoolean("enabled")) throw new IOException("Reconnect this account");
        return state.getJSONObject("credential");
    }
}
