/*
 * Keeps a JSON map of Simkl list items keyed type:idfield:id and turns it into watched identities.
 * merge adds or replaces items from a fetched array. reconcile deletes stored items of that type
 * that are absent from the array. watched expands the map into title-level and per-episode
 * identities under both TMDB and IMDb ids.
 */
package com.rentalin.tv.torrent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SimklHistory {
    /**
     * Items of type movies carry a movie object; every other type is read through show.
     */
    private static JSONObject media(String type, JSONObject item) {
        return item.optJSONObject(type.equals("movies") ? "movie" : "show");
    }

    /**
     * Uses the first of the simkl, tmdb and imdb ids that is neither empty nor the literal "null",
     * e.g. movies:simkl:123, and returns empty when none qualifies.
     */
    private static String key(String type, JSONObject item) {
        JSONObject ids = media(type, item) == null ? null : media(type, item).optJSONObject("ids");
        if (ids == null) return "";
        for (String field : new String[]{"simkl", "tmdb", "imdb"}) {
            String id = ids.optString(field, "");
            if (!id.isEmpty() && !id.equals("null")) return type + ":" + field + ":" + id;
        }
        return "";
    }

    static void merge(JSONObject out, String type, JSONArray array) throws JSONException {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String id = key(type, item);
            // Items without a usable id are skipped; a repeated key overwrites the earlier item.
            if (!id.isEmpty()) out.put(id, item);
        }
    }

    /**
     * Treats array as the complete current list for type: stored keys of that type that are absent
     * are removed, and a null array removes all of them.
     */
    static void reconcile(JSONObject out, String type, JSONArray array) {
        Set<String> keys = new HashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) keys.add(key(type, item));
            }
        }
        // Removals are collected first so the key iterator is not modified while it is in use.
        List<String> removed = new ArrayList<>();
        Iterator<String> stored = out.keys();
        while (stored.hasNext()) {
            String stale = stored.next();
            if (stale.startsWith(type + ":") && !keys.contains(stale)) removed.add(stale);
        }
        for (String stale : removed) out.remove(stale);
    }

    private static void add(Set<String> out, String app, JSONObject ids, int season, int episode) {
        if (ids == null) return;
        // Both TMDB and IMDb ids are recorded so lookups under either id match.
        for (String source : new String[]{"tmdb", "imdb"}) {
            String id = ids.optString(source, "");
            if (!id.isEmpty() && !id.equals("null")) {
                out.add(TrackingAccounts.identity(app, id, season, episode));
                // Also record the title-level identity without season and episode.
                out.add(TrackingAccounts.identity(app, id, 0, 0));
            }
        }
    }

    static Set<String> watched(JSONObject history) {
        Set<String> keys = new HashSet<>();
        Iterator<String> identities = history.keys();
        while (identities.hasNext()) {
            String identity = identities.next();
            // Keys written by merge always contain a colon, so the type is the text before the
            // first one.
            String type = identity.substring(0, identity.indexOf(':'));
            JSONObject entry = history.optJSONObject(identity);
            if (entry == null) continue;
            JSONObject media = media(type, entry);
            if (media == null) continue;
            JSONObject ids = media.optJSONObject("ids");
            // Movies, and anime entries typed as movies, count only when completed, and only as a
            // title-level movie identity.
            if (type.equals("movies") || (type.equals("anime") && entry.optString("anime_type").equals("movie"))) {
                if (entry.optString("status").equals("completed")) add(keys, "movie", ids, 0, 0);
                continue;
            }
            // Shows get a title-level identity when any episode is watched, then one per episode
            // that has a non-empty watched_at other than the string null and a positive number.
            if (entry.optInt("watched_episodes_count") > 0) add(keys, "tv", ids, 0, 0);
            JSONArray seasons = entry.optJSONArray("seasons");
            if (seasons == null) continue;
            for (int s = 0; s < seasons.length(); s++) {
                JSONObject season = seasons.optJSONObject(s);
                if (season == null) continue;
                JSONArray episodes = season.optJSONArray("episodes");
                if (episodes == null) continue;
                for (int e = 0; e < episodes.length(); e++) {
                    JSONObject episode = episodes.optJSONObject(e);
                    if (episode == null) continue;
                    if (episode.optString("watched_at", "").isEmpty()
                            || episode.optString("watched_at").equals("null")) continue;
                    if (episode.optInt("number") <= 0) continue;
                    add(keys, "tv", ids, season.optInt("number"), episode.optInt("number"));
                }
            }
        }
        return keys;
    }
}
