/*
 * Computes, per show, how many aired episodes come after the highest episode the user has watched,
 * and picks the earliest of them as an up-next card. refresh gathers watched identities from the
 * stored Trakt and Simkl sets and from local history, then fingerprints them. It either reuses a
 * cached count that is under six hours old or walks TMDB season metadata on a two-thread pool.
 * Results go into the tracking preferences under per-show keys and are posted to waiting callbacks
 * on the main thread; count and upNext only read those keys.
 */
package com.rentalin.tv.torrent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.rentalin.tv.data.TrackingBridge;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Counts regular episodes released since the last fully watched episode. */
public final class NewEpisodes {
    /**
     * Callback that receives the count on the main thread; callers that join an in-flight refresh
     * all get the same value.
     */
    public interface Result { void ready(int count); }
    /**
     * Shared by every refresh, so at most two shows are fetched at once and further jobs queue.
     */
    private static final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * Callbacks waiting on an in-flight refresh, keyed as built in refresh; guarded by
     * synchronizing on the map itself.
     */
    private static final Map<String, List<Result>> pending = new HashMap<>();

    public static SharedPreferences prefs(Context context) { return TrackingAccounts.prefs(context); }
    /**
     * Last stored count for the show, or 0 if no refresh has stored one in the current
     * preferences.
     */
    public static int count(Context context, String show) { return prefs(context).getInt("new_episodes_" + show, 0); }

    /**
     * Recomputes the show's count in the background and reports it to result. The show may be a
     * numeric TMDB id or an IMDb tt id, and stored keys use it verbatim, so one series requested
     * under both ids is cached twice.
     */
    public static void refresh(Context context, String show, Result result) {
        Context app = context.getApplicationContext();
        SharedPreferences scoped = prefs(context);
        // Captured now and compared again later, so a change to episode_generation during the job
        // discards its writes and callbacks.
        long generation = scoped.getLong("episode_generation", 0);
        // Grouped by the scoped preferences' string form and the generation, so the same show under
        // different preferences, or after its caches were reset, is refreshed separately.
        String key = scoped + ":" + generation + ":" + show;
        synchronized (pending) {
            List<Result> waiting = pending.get(key);
            // A refresh for the same key is already running; this caller only waits for its
            // result.
            if (waiting != null) { waiting.add(result); return; }
            List<Result> created = new ArrayList<>();
            created.add(result);
            pending.put(key, created);
        }
        worker.execute(() -> {
            int count = 0;
            // The account or profile may have changed since the refresh was requested;
            // nothing may be written into the new one.
            if (scoped != prefs(app) || generation != scoped.getLong("episode_generation", 0)) {
                List<Result> stale;
                synchronized (pending) { stale = pending.remove(key); }
                // Stale callers receive 0, but only if the scope matches again by the time the
                // post runs; otherwise they are not called.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (scoped == prefs(app) && generation == scoped.getLong("episode_generation", 0)
                            && stale != null)
                        for (Result listener : stale) listener.ready(0);
                });
                return;
            }
            // fingerprint stays empty and store stays false unless a storing point is reached; the
            // finally block runs on every exit from the try, so waiting callbacks are posted even
            // on the cache-hit and error paths.
            String fingerprint = "";
            JSONObject upNext = null;
            boolean hasHistory = false;
            boolean store = false;
            try {
                JSONArray local = TrackingBridge.localHistory(app);
                Set<String> watched = new HashSet<>();
                // Watched sets synced from both services are merged with local history.
                for (String service : new String[]{"trakt", "simkl"})
                    watched.addAll(scoped.getStringSet(service + "_watched", Collections.emptySet()));
                for (int i = 0; i < local.length(); i++) {
                    JSONObject row = local.optJSONObject(i);
                    if (row == null || row.optBoolean("deleted")) continue;
                    // A local row counts as watched when completed or at least 90% played; rows
                    // without a positive episode number are ignored here.
                    if (row.optBoolean("completed") || row.optDouble("progress") >= 0.9) {
                        if (row.optInt("episode") > 0) watched.add(TrackingAccounts.identity(row.optString("mediaType"),
                                row.optString("tmdbId"), row.optInt("season"), row.optInt("episode")));
                    }
                }
                // Sorting makes the hash independent of set iteration order, and the zero byte
                // after each item keeps "ab","c" distinct from "a","bc".
                List<String> sortedWatched = new ArrayList<>(watched);
                Collections.sort(sortedWatched);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                for (String item : sortedWatched) {
                    digest.update(item.getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) 0);
                }
                fingerprint = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                String cached = scoped.getString("episode_fingerprint_" + show, "");
                long lastCheck = scoped.getLong("episodes_checked_" + show, 0);
                // Reuse the cached count when the watched set is unchanged and the last check is
                // under six hours old (21,600,000 ms); store stays false, so nothing is rewritten
                // and finally delivers this count.
                if (fingerprint.equals(cached) && System.currentTimeMillis() - lastCheck < 6 * 60 * 60 * 1000) {
                    count = scoped.getInt("new_episodes_" + show, 0);
                    return;
                }

                String tmdb = show, imdb = "";
                // Watch history may identify the show by its IMDb id or by its TMDB id, so both are
                // resolved before matching progress.
                if (show.matches("tt[0-9]+") && watched.stream().anyMatch(item -> item.startsWith("tv:"))) {
                    // Resolves the IMDb id to a TMDB id through the find endpoint, taking the
                    // first TV match; tmdb stays the tt id if nothing matches.
                    JSONArray matches = TrackingLibrary.metadata(app, "find/" + show + "?external_source=imdb_id")
                            .optJSONArray("tv_results");
                    if (matches != null && matches.length() > 0) tmdb = matches.getJSONObject(0).optString("id");
                }
                // An IMDb show id is its own IMDb id; a numeric one gets an IMDb id only when
                // history holds tt-keyed TV entries but none under the numeric id.
                imdb = show.startsWith("tt") ? show : "";
                if (show.matches("[1-9][0-9]*") && watched.stream().anyMatch(item -> item.startsWith("tv:tt"))
                        && !watched.stream().anyMatch(item -> item.startsWith("tv:" + show + ":")))
                    imdb = TrackingLibrary.metadata(app, "tv/" + show + "/external_ids").optString("imdb_id");

                // Highest watched episode encoded as season * 10,000 + episode, e.g. S2E5 is
                // 20005, so one integer comparison orders episodes across seasons.
                int lastWatched = 0;
                for (String item : watched) {
                    // Items are matched under any of the show's ids and parsed as
                    // tv:id:season:episode; season 0 and unparsable numbers are skipped.
                    if (!item.startsWith("tv:" + show + ":") && !item.startsWith("tv:" + tmdb + ":")
                            && (imdb.isEmpty() || !item.startsWith("tv:" + imdb + ":"))) continue;
                    String[] parts = item.split(":");
                    if (parts.length != 4) continue;
                    try { int season = Integer.parseInt(parts[2]), episode = Integer.parseInt(parts[3]);
                        if (season > 0) lastWatched = Math.max(lastWatched, season * 10_000 + episode);
                    } catch (NumberFormatException ignored) {}
                }
                hasHistory = lastWatched > 0;
                // Nothing watched, or no numeric TMDB id resolved: a count of 0 with no up-next
                // entry is stored.
                if (lastWatched <= 0 || !tmdb.matches("[1-9][0-9]*")) { store = true; return; }
                JSONObject details = TrackingLibrary.metadata(app, "tv/" + tmdb);
                JSONArray seasons = details.optJSONArray("seasons");
                if (seasons == null) { store = true; return; }
                // UTC date as yyyy-MM-dd; because air dates use the same fixed-width form, string
                // comparison orders them by date.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US) {{
                    setTimeZone(TimeZone.getTimeZone("UTC"));
                }}.format(new Date());
                for (int s = 0; s < seasons.length(); s++) {
                    int season = seasons.getJSONObject(s).optInt("season_number");
                    // Seasons before the last watched one (20005 / 10,000 = season 2) and season 0
                    // are skipped; each remaining season costs one metadata request.
                    if (season < lastWatched / 10_000 || season < 1) continue;
                    JSONArray episodes = TrackingLibrary.metadata(app, "tv/" + tmdb + "/season/" + season)
                            .optJSONArray("episodes");
                    if (episodes == null) continue;
                    for (int e = 0; e < episodes.length(); e++) {
                        JSONObject episode = episodes.getJSONObject(e);
                        int episodeNumber = episode.optInt("episode_number");
                        String airDate = episode.optString("air_date");
                        boolean after = season * 10_000 + episodeNumber > lastWatched;
                        // Only episodes that have already aired are counted.
                        boolean released = airDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                                && airDate.compareTo(today) <= 0;
                        // Counted only if it comes after the last watched episode, has aired, and
                        // is not itself marked watched under any id, so episodes watched out of
                        // order are excluded.
                        if (after && released
                                && !watched.contains("tv:" + show + ":" + season + ":" + episodeNumber)
                                && !watched.contains("tv:" + tmdb + ":" + season + ":" + episodeNumber)
                                && (imdb.isEmpty() || !watched.contains("tv:" + imdb + ":" + season + ":" + episodeNumber))) {
                            count++;
                            // Keeps the lowest-numbered counted episode as the up-next card.
                            if ((upNext == null || season * 10_000 + episodeNumber < upNext.optInt("season") * 10_000
                                    + upNext.optInt("episode"))) upNext = new JSONObject()
                                .put("tmdbId", tmdb).put("mediaType", "tv").put("title", details.optString("name"))
                                .put("posterPath", details.optString("poster_path"))
                                .put("backdropPath", details.optString("backdrop_path")).put("season", season)
                                .put("episode", episodeNumber).put("episodeTitle", episode.optString("name"))
                                .put("key", "tv_" + tmdb + "_s" + season + "_e" + episodeNumber).put("updatedAt", 0);
                        }
                    }
                }
                store = true;
            } catch (Exception ignored) {
                // Any failure reports the previously stored count and leaves stored keys
                // untouched, since store is still false.
                count = scoped.getInt("new_episodes_" + show, 0);
            } finally {
                // Writes only when a result was computed and the scope is still the current one.
                if (store && scoped == prefs(app) && generation == scoped.getLong("episode_generation", 0)) {
                    SharedPreferences.Editor editor = scoped.edit()
                        .putBoolean("show_has_history_" + show, hasHistory)
                        .putInt("new_episodes_" + show, count)
                        .putString("episode_fingerprint_" + show, fingerprint)
                        .putLong("episodes_checked_" + show, System.currentTimeMillis());
                    // Removing the key when nothing is counted drops the show from upNext.
                    if (upNext == null) editor.remove("upnext_" + show);
                    else editor.putString("upnext_" + show, upNext.toString());
                    editor.apply();
                }
                List<Result> waiting;
                // Removed before posting, so a refresh requested after this point starts a new job
                // instead of joining a finished one.
                synchronized (pending) { waiting = pending.remove(key); }
                final int value = count;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Results are dropped if the profile or account changed meanwhile.
                    if (scoped == prefs(app) && generation == scoped.getLong("episode_generation", 0) && waiting != null)
                        for (Result listener : waiting) listener.ready(value);
                });
            }
        });
    }

    /**
     * Builds the up-next list from every stored upnext_ entry, one per TMDB id, ordered by when
     * each id was first added to the map.
     */
    public static List<JSONObject> upNext(Context context) {
        Map<String, JSONObject> sorted = new LinkedHashMap<>();
        Map<String, Long> checked = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (!entry.getKey().startsWith("upnext_") || !(entry.getValue() instanceof String)) continue;
            JSONObject value = TrackingLibrary.object((String) entry.getValue());
            // A show can be stored under its TMDB and its IMDb id; the entry checked last wins.
            long at = prefs(context).getLong("episodes_checked_" + entry.getKey().substring(7), 0);
            // substring(7) strips "upnext_" to recover the show id; because the comparison is >=,
            // a later entry also wins on equal timestamps.
            if (value.has("tmdbId") && at >= checked.getOrDefault(value.optString("tmdbId"), Long.MIN_VALUE)) {
                sorted.put(value.optString("tmdbId"), value);
                checked.put(value.optString("tmdbId"), at);
            }
        }
        return new ArrayList<>(sorted.values());
    }

}
