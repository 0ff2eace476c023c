/*
 * Builds recommendation lists for each connected tracking service and caches them in the account
 * preferences. `refresh` queues one background job per service with a non-empty token. Each job
 * fingerprints the stored library and the excluded titles, and skips the fetch when that
 * fingerprint succeeded within six hours or was attempted within five minutes. Otherwise it calls
 * `build`, which takes up to four seed titles per media type, fetches their remote recommendations
 * and interleaves them. The job stores the result only if the same account is still connected.
 * `excluded` collects every title already seen, and shelf display reuses it to filter again.
 */
package com.rentalin.tv.torrent;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentalin.tv.data.TrackingBridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackingRecommendations {
    /**
     * One shared single-thread executor runs every refresh job in turn, so jobs for the two
     * services never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds markers for jobs that are queued or running. It is added to on the caller's thread and
     * cleared on the worker, hence a concurrent set.
     */
    private static final Set<String> pending = ConcurrentHashMap.newKeySet();

    public static void refresh(Context source) {
        // Uses the application context so a queued job never holds on to the caller's activity.
        Context context = source.getApplicationContext();
        SharedPreferences prefs = TrackingAccounts.prefs(context);
        for (String service : new String[]{"trakt", "simkl"}) {
            String token = prefs.getString(service + "_token", "");
            if (token.isEmpty()) continue;
            // The marker joins the string form of this prefs instance with the service name, so a
            // job for another prefs instance is not blocked by this one.
            String marker = prefs + service;
            // `add` returns false while a job with the same marker is queued or running, so
            // repeated calls collapse into one job.
            if (!pending.add(marker)) continue;
            worker.execute(() -> {
                try {
                    JSONObject library = TrackingLibrary.object(prefs.getString(service + "_library", "{}"));
                    Set<String> exclude = excluded(context, prefs);
                    List<String> watched = new ArrayList<>(exclude);
                    Collections.sort(watched);
                    // Fingerprint of the inputs, for example "91822:-4401". The excluded keys are
                    // sorted first so that `HashSet` iteration order cannot change the hash.
                    String signature = library.toString().hashCode() + ":" + watched.toString().hashCode();
                    long now = System.currentTimeMillis();
                    // Skip when the same inputs were fetched recently or attempted within the retry window.
                    boolean success = signature.equals(prefs.getString(service + "_recommendations_signature", ""))
                            && now - prefs.getLong(service + "_recommendations_at", 0) < 6L * 60 * 60 * 1000;
                    // The attempt stamp is written before every build, so this also covers builds
                    // that threw: the same inputs are not retried for five minutes.
                    boolean recentFailure = signature.equals(prefs.getString(service + "_recommendations_attempt_signature", ""))
                            && now - prefs.getLong(service + "_recommendations_attempt", 0) < 5L * 60 * 1000;
                    if (success || recentFailure) return;
                    // Recorded before the network work so that an exception thrown by `build`
                    // still leaves a stamp that throttles retries.
                    prefs.edit().putString(service + "_recommendations_attempt_signature", signature)
                            .putLong(service + "_recommendations_attempt", now).apply();
                    JSONObject recommendations = build(library, exclude, tmdbPath ->
                            TrackingLibrary.metadata(context, tmdbPath));
                    // The check and the write happen together under the lock on
                    // `TrackingAccounts.class`. The result is dropped if the prefs instance
                    // changed, or if the token was removed or replaced while the job ran, so one
                    // account's results never land on another.
                    synchronized (TrackingAccounts.class) {
                        if (prefs != TrackingAccounts.prefs(context)
                                || !token.equals(prefs.getString(service + "_token", ""))) return;
                        prefs.edit().putString(service + "_recommendations", recommendations.toString())
                                .putString(service + "_recommendations_signature", signature)
                                .putLong(service + "_recommendations_at", now)
                                .apply();
                    }
                } catch (Exception ignored) {
                } finally {
                    // Runs on success, early return and exception alike, so a later `refresh` can
                    // always queue a new job for this service.
                    pending.remove(marker);
                }
            });
        }
    }

    /**
     * Keys come from every library section and the `_watched` set of each service whose token key
     * exists, even an empty one, plus local history. A watched key keeps only its first two colon
     * parts: "tv:1399:1:2" becomes "tv:1399", and keys with fewer than two parts are dropped.
     */
    public static Set<String> excluded(Context context, SharedPreferences prefs) {
            Set<String> watched = new HashSet<>();
            for (String service : new String[]{"trakt", "simkl"}) {
                if (!prefs.contains(service + "_token")) continue;
                JSONObject library = TrackingLibrary.object(prefs.getString(service + "_library", "{}"));
                for (String section : new String[]{"lists", "history", "continue", "watching", "favorites", "watchlist"}) {
                    addKeys(watched, library.optJSONArray(section));
                }
                for (String key : prefs.getStringSet(service + "_watched", Collections.emptySet())) {
                    String[] parts = key.split(":");
                    if (parts.length >= 2) watched.add(parts[0] + ":" + parts[1]);
                }
            }
            addKeys(watched, TrackingBridge.localHistory(context));
            return watched;
    }

    /**
     * Returns an object with a "movie" array and a "tv" array, either possibly empty. Any seed
     * whose response lacks "results" throws, so nothing partial is returned.
     */
    public static JSONObject build(JSONObject library, Set<String> excluded, TrackingLibrary.Remote remote) throws Exception {
        JSONObject result = new JSONObject();
        for (String type : new String[]{"movie", "tv"}) {
            LinkedHashMap<String, JSONObject> seeds = new LinkedHashMap<>();
            // Section order sets seed priority: favorites first, then history, watching and
            // watchlist. Within a section, the newest `updatedAt` comes first. `putIfAbsent` keeps
            // a title's first, highest-priority appearance.
            for (String section : new String[]{"favorites", "history", "watching", "watchlist"}) {
                JSONArray entries = library.optJSONArray(section);
                List<JSONObject> sorted = new ArrayList<>();
                // Only items of the current media type with a positive decimal tmdbId and no
                // leading zero can seed.
                if (entries != null) for (int i = 0; i < entries.length(); i++) {
                    JSONObject item = entries.optJSONObject(i);
                    if (item != null && type.equals(item.optString("mediaType"))
                            && item.optString("tmdbId").matches("[1-9][0-9]*")) sorted.add(item);
                }
                sorted.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
                for (JSONObject item : sorted) seeds.putIfAbsent(item.optString("tmdbId"), item);
            }
            List<JSONArray> lists = new ArrayList<>();
            int seedCount = 0;
            for (String tmdbId : seeds.keySet()) {
                // The post-increment lets four seeds through and breaks on the fifth, so each type
                // makes at most four remote calls.
                if (seedCount++ >= 4) break;
                JSONObject response = (JSONObject) remote.get(type + "/" + tmdbId + "/recommendations");
                JSONArray results = response.optJSONArray("results");
                // A missing list fails the whole build. Because the attempt stamp is already
                // written, the next try waits five minutes.
                if (results == null) throw new IOException("Recommendations unavailable");
                lists.add(results);
            }
            LinkedHashMap<String, JSONObject> output = new LinkedHashMap<>();
            // Interleaves the lists round-robin: position 0 of every list, then position 1, and so
            // on, for at most 20 positions and 30 titles. With four full lists the first 30
            // accepted titles come from positions 0 to 7.
            for (int position = 0; position < 20 && output.size() < 30; position++) {
                for (JSONArray list : lists) {
                    JSONObject item = list.optJSONObject(position);
                    if (item == null || item.optBoolean("adult")) continue;
                    String tmdbId = item.optString("id");
                    String title = item.optString(type.equals("tv") ? "name" : "title");
                    // Skips invalid ids, untitled items, excluded titles and the seeds themselves.
                    // `putIfAbsent` keeps the first list's copy of a title that several seeds
                    // recommend.
                    if (tmdbId.matches("[1-9][0-9]*") && !title.isEmpty()
                            && !excluded.contains(type + ":" + tmdbId)
                            && !seeds.containsKey(tmdbId) && output.size() < 30) {
                        output.putIfAbsent(tmdbId, new JSONObject()
                                .put("tmdbId", tmdbId).put("mediaType", type)
                                .put("title", title)
                                .put("posterPath", item.optString("poster_path", ""))
                                .put("backdropPath", item.optString("backdrop_path", ""))
                                .put("overview", item.optString("overview", ""))
                                .put("releaseDate", item.optString(type.equals("tv") ? "first_air_date" : "release_date", "")));
                    }
                }
            }
            result.put(type, new JSONArray(output.values()));
        }
        return result;
    }

    /**
     * Skips null entries and entries flagged "deleted"; a null array adds nothing.
     */
    private static void addKeys(Set<String> keys, JSONArray entries) {
        if (entries == null) return;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i);
            if (item != null && !item.optBoolean("deleted")) keys.add(TrackingLibrary.key(item));
        }
    }
}
