// Stand-in for one signed-in SIMKL account behind the tracking API proxy (see TrackingHost): its list items (movies
// and shows with a status and watched episodes) and paused playback, starting from its entry in
// stubs/data/tracking.json. Serves sync/activities, sync/all-items (with date_from) and sync/playback, and takes
// sync/history and sync/add-to-list. Every change stamps the item, so activities and date_from see it.
package com.rentalin.tv.stubs;

import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SimklAccount implements TrackingHost.Account {
    private static final List<String> MOVIE_STATUSES = Arrays.asList("plantowatch", "completed", "dropped");
    private static final List<String> SHOW_STATUSES = Arrays.asList("plantowatch", "watching", "hold", "completed", "dropped");
    /** Entries {"movie"|"show": tmdb id, "status", "at" (added), "watched_at" (movies), "watched": [{season, episode, at}], "changed"}. */
    private final JSONArray items, playback;

    SimklAccount(JSONObject data) throws JSONException {
        items = new JSONArray(data.optJSONArray("items") == null ? "[]" : data.getJSONArray("items").toString());
        playback = new JSONArray(data.optJSONArray("playback") == null ? "[]" : data.getJSONArray("playback").toString());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String changed = item.getString("at");
            JSONArray watched = item.optJSONArray("watched");
            for (int w = 0; watched != null && w < watched.length(); w++) {
                if (watched.getJSONObject(w).getString("at").compareTo(changed) > 0) changed = watched.getJSONObject(w).getString("at");
            }
            item.put("changed", changed);
        }
    }

    @Override public MockResponse serve(String method, String path, HttpUrl url, JSONObject body) throws JSONException {
        if (method.equals("GET") && path.equals("/sync/activities")) return StandIns.json(activities());
        if (method.equals("GET") && path.startsWith("/sync/all-items/")) return allItems(path.substring("/sync/all-items/".length()), url);
        if (method.equals("GET") && path.equals("/sync/playback")) return StandIns.json(paused());
        if (method.equals("POST") && path.equals("/sync/history")) return addHistory(body);
        if (method.equals("POST") && path.equals("/sync/add-to-list")) return addToList(body);
        return TrackingHost.error(404, "not_found");
    }

    /** The latest change per type and per status; null where there is none. */
    private JSONObject activities() throws JSONException {
        JSONObject reply = new JSONObject();
        String all = "";
        JSONObject types = new JSONObject();
        for (String type : new String[] {"tv_shows", "anime", "movies"}) {
            String kind = type.equals("movies") ? "movie" : type.equals("tv_shows") ? "show" : "anime";
            String latest = "";
            JSONObject statuses = new JSONObject();
            for (String status : kind.equals("movie") ? MOVIE_STATUSES : SHOW_STATUSES) {
                String at = "";
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.has(kind) && item.getString("status").equals(status) && item.getString("changed").compareTo(at) > 0) at = item.getString("changed");
                }
                statuses.put(status, at.isEmpty() ? JSONObject.NULL : at);
                if (at.compareTo(latest) > 0) latest = at;
            }
            // Ratings and removals are never kept here, so rated_at and removed_from_list are
            // always null, whereas SIMKL stamps them when the user rates a title or removes one
            // from a list.
            JSONObject activity = new JSONObject().put("all", latest.isEmpty() ? JSONObject.NULL : latest).put("rated_at", JSONObject.NULL);
            for (String status : kind.equals("movie") ? MOVIE_STATUSES : SHOW_STATUSES) activity.put(status, statuses.get(status));
            types.put(type, activity.put("removed_from_list", JSONObject.NULL));
            if (latest.compareTo(all) > 0) all = latest;
        }
        reply.put("all", all.isEmpty() ? JSONObject.NULL : all).put("settings", new JSONObject().put("all", JSONObject.NULL));
        for (String type : new String[] {"tv_shows", "anime", "movies"}) reply.put(type, types.get(type));
        return reply;
    }

    /** Movies or shows (anime: none) changed after date_from, or only their SIMKL ids with extended=simkl_ids_only. */
    private MockResponse allItems(String type, HttpUrl url) throws JSONException {
        if (!Arrays.asList("movies", "shows", "anime").contains(type)) return TrackingHost.error(404, "not_found");
        String kind = type.equals("movies") ? "movie" : "show", from = url.queryParameter("date_from");
        boolean idsOnly = "simkl_ids_only".equals(url.queryParameter("extended"));
        boolean allEpisodes = "yes".equals(url.queryParameter("include_all_episodes"));
        boolean watchedAt = "yes".equals(url.queryParameter("episode_watched_at"));
        JSONArray found = new JSONArray();
        for (int i = 0; !type.equals("anime") && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.has(kind)) continue;
            JSONObject title = TrackingHost.title(kind, item.getInt(kind));
            JSONObject media = TrackingHost.media("simkl", kind, title, true);
            if (idsOnly) {
                found.put(new JSONObject().put(kind, new JSONObject().put("ids", new JSONObject().put("simkl", media.getJSONObject("ids").getInt("simkl")))));
                continue;
            }
            if (from != null && TrackingHost.millis(item.getString("changed")) <= TrackingHost.millis(from)) continue;
            JSONObject entry = new JSONObject().put("added_to_watchlist_at", item.getString("at"));
            if (kind.equals("movie")) {
                boolean completed = item.getString("status").equals("completed");
                // user_rated_at and user_rating are always null, because no rating is ever stored
                // for an item here, whereas SIMKL returns the user's rating and its time.
                entry.put("last_watched_at", completed ? item.optString("watched_at", item.getString("at")) : JSONObject.NULL)
                        .put("user_rated_at", JSONObject.NULL).put("user_rating", JSONObject.NULL).put("status", item.getString("status"));
            } else {
                JSONArray seasons = new JSONArray();
                int watchedCount = 0, total = 0, notAired = 0;
                String last = "";
                JSONArray numbered = title.getJSONArray("seasons");
                for (int s = 0; s < numbered.length(); s++) {
                    int season = numbered.getJSONObject(s).getInt("season_number");
                    if (season < 1) continue;
                    JSONArray known = numbered.getJSONObject(s).getJSONArray("episodes"), episodes = new JSONArray();
                    for (int e = 0; e < known.length(); e++) {
                        int number = known.getJSONObject(e).getInt("episode_number");
                        String at = watched(item, season, number);
                        total++;
                        if (!TrackingHost.aired(known.getJSONObject(e))) notAired++;
                        if (at != null) { watchedCount++; if (at.compareTo(last) > 0) last = at; }
                        if (at == null && !allEpisodes) continue;
                        JSONObject episode = new JSONObject().put("number", number);
                        if (watchedAt) episode.put("watched_at", at == null ? JSONObject.NULL : at);
                        episodes.put(episode);
                    }
                    if (episodes.length() > 0) seasons.put(new JSONObject().put("number", season).put("episodes", episodes));
                }
                entry.put("last_watched_at", last.isEmpty() ? JSONObject.NULL : last).put("status", item.getString("status"))
                        .put("watched_episodes_count", watchedCount).put("total_episodes_count", total)
                        .put("not_aired_episodes_count", notAired).put("seasons", seasons);
            }
            found.put(entry.put(kind, media));
        }
        return StandIns.json(new JSONObject().put(type, found));
    }

    private static String watched(JSONObject item, int season, int episode) throws JSONException {
        JSONArray watched = item.optJSONArray("watched");
        for (int w = 0; watched != null && w < watched.length(); w++) {
            JSONObject entry = watched.getJSONObject(w);
            if (entry.getInt("season") == season && entry.getInt("episode") == episode) return entry.getString("at");
        }
        return null;
    }

    private JSONArray paused() throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < playback.length(); i++) {
            JSONObject entry = playback.getJSONObject(i);
            String kind = entry.has("movie") ? "movie" : "show";
            JSONObject title = TrackingHost.title(kind, entry.getInt(kind));
            JSONObject item = new JSONObject().put("id", i + 1).put("progress", entry.getDouble("progress"))
                    .put("paused_at", entry.getString("at")).put("type", kind.equals("movie") ? "movie" : "episode");
            if (kind.equals("show")) {
                JSONObject known = TrackingHost.episode(title, entry.getInt("season"), entry.getInt("episode"));
                // tvdb_season and tvdb_number simply repeat the TMDB season and episode numbers
                // from the data file, whereas SIMKL gives TVDB numbering, which can differ for
                // some shows.
                item.put("episode", new JSONObject().put("season", entry.getInt("season")).put("episode", entry.getInt("episode"))
                        .put("title", known.getString("name")).put("tvdb_season", entry.getInt("season")).put("tvdb_number", entry.getInt("episode")));
            }
            found.put(item.put(kind, TrackingHost.media("simkl", kind, title, false)));
        }
        return found;
    }

    /** Marks movies completed and episodes watched (the show becomes watching, or completed once all aired ones are). */
    private MockResponse addHistory(JSONObject body) throws JSONException {
        int movies = 0, shows = 0, episodes = 0;
        JSONObject missing = new JSONObject().put("movies", new JSONArray()).put("shows", new JSONArray()).put("episodes", new JSONArray());
        for (String kinds : new String[] {"movies", "shows"}) {
            String kind = kinds.equals("movies") ? "movie" : "show";
            JSONArray sent = body.optJSONArray(kinds);
            for (int i = 0; sent != null && i < sent.length(); i++) {
                JSONObject sentItem = sent.getJSONObject(i), title = TrackingHost.title(kind, sentItem.optJSONObject("ids"));
                if (title == null) { missing.getJSONArray(kinds).put(sentItem); continue; }
                JSONObject item = item(kind, title.getInt("id"), kind.equals("movie") ? "completed" : "watching");
                if (kind.equals("movie")) {
                    item.put("status", "completed").put("watched_at", at(sentItem));
                    movies++;
                } else {
                    if (!item.has("watched")) item.put("watched", new JSONArray());
                    JSONArray seasons = sentItem.optJSONArray("seasons");
                    for (int s = 0; seasons != null && s < seasons.length(); s++) {
                        int season = seasons.getJSONObject(s).optInt("number");
                        JSONArray numbers = seasons.getJSONObject(s).optJSONArray("episodes");
                        for (int e = 0; numbers != null && e < numbers.length(); e++) {
                            int number = numbers.getJSONObject(e).optInt("number");
                            if (TrackingHost.episode(title, season, number) == null || watched(item, season, number) != null) continue;
                            item.getJSONArray("watched").put(new JSONObject().put("season", season).put("episode", number).put("at", at(numbers.getJSONObject(e))));
                            episodes++;
                        }
                    }
                    item.put("status", allAiredWatched(item, title) ? "completed" : "watching");
                    shows++;
                }
                item.put("changed", TrackingHost.now());
            }
        }
        return StandIns.json(new JSONObject().put("added", new JSONObject().put("movies", movies).put("shows", shows).put("episodes", episodes))
                .put("not_found", missing)).setResponseCode(201);
    }

    private static boolean allAiredWatched(JSONObject item, JSONObject show) throws JSONException {
        JSONArray seasons = show.getJSONArray("seasons");
        for (int s = 0; s < seasons.length(); s++) {
            int season = seasons.getJSONObject(s).getInt("season_number");
            JSONArray episodes = seasons.getJSONObject(s).getJSONArray("episodes");
            for (int e = 0; season > 0 && e < episodes.length(); e++) {
                JSONObject episode = episodes.getJSONObject(e);
                if (TrackingHost.aired(episode) && watched(item, season, episode.getInt("episode_number")) == null) return false;
            }
        }
        return true;
    }

    /** Moves titles to a list ("to": plantowatch, watching, hold, completed, dropped; movies have no watching or hold). */
    private MockResponse addToList(JSONObject body) throws JSONException {
        JSONObject added = new JSONObject();
        JSONObject missing = new JSONObject().put("movies", new JSONArray()).put("shows", new JSONArray());
        for (String kinds : new String[] {"movies", "shows"}) {
            String kind = kinds.equals("movies") ? "movie" : "show";
            JSONArray sent = body.optJSONArray(kinds);
            int count = 0;
            for (int i = 0; sent != null && i < sent.length(); i++) {
                JSONObject sentItem = sent.getJSONObject(i), title = TrackingHost.title(kind, sentItem.optJSONObject("ids"));
                String to = sentItem.optString("to");
                if (!(kind.equals("movie") ? MOVIE_STATUSES : SHOW_STATUSES).contains(to)) return TrackingHost.error(400, "invalid_status");
                if (title == null) { missing.getJSONArray(kinds).put(sentItem); continue; }
                item(kind, title.getInt("id"), to).put("status", to).put("changed", TrackingHost.now());
                count++;
            }
            added.put(kinds, count);
        }
        return StandIns.json(new JSONObject().put("added", added).put("not_found", missing)).setResponseCode(201);
    }

    /** The account's item for a title, added with this status when it has none. */
    private JSONObject item(String kind, int id, String status) throws JSONException {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optInt(kind, -1) == id) return items.getJSONObject(i);
        JSONObject item = new JSONObject().put(kind, id).put("status", status).put("at", TrackingHost.now());
        items.put(item);
        return item;
    }

    private static String at(JSONObject sent) {
        try { return TrackingHost.iso(TrackingHost.millis(sent.optString("watched_at"))); } catch (RuntimeException unset) { return TrackingHost.now(); }
    }
}
