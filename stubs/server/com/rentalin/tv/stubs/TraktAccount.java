// Stand-in for one signed-in Trakt account behind the tracking API proxy (see TrackingHost): its watch history,
// watchlist, favourites and paused playback, starting from its entry in stubs/data/tracking.json. Serves
// sync/watched, sync/watchlist, sync/favorites and sync/playback (paged) and takes sync/history and list changes.
package com.rentalin.tv.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TraktAccount implements TrackingHost.Account {
    /** Entries {"movie": tmdb id, "at"} or {"show": tmdb id, "season", "episode", "at"}; playback adds "progress". */
    private final JSONArray history, watchlist, favorites, playback;

    TraktAccount(JSONObject data) throws JSONException {
        history = copy(data.optJSONArray("history"));
        watchlist = copy(data.optJSONArray("watchlist"));
        favorites = copy(data.optJSONArray("favorites"));
        playback = copy(data.optJSONArray("playback"));
    }

    private static JSONArray copy(JSONArray array) throws JSONException {
        return array == null ? new JSONArray() : new JSONArray(array.toString());
    }

    @Override public MockResponse serve(String method, String path, HttpUrl url, JSONObject body) throws JSONException {
        String[] part = path.split("/");
        boolean full = String.valueOf(url.queryParameter("extended")).contains("full");
        if (part.length < 3 || !part[1].equals("sync")) return TrackingHost.error(404, "not_found");
        if (method.equals("GET") && part.length == 4) {
            String kind = part[3].equals("movies") ? "movie" : "show";
            if (part[2].equals("watched") && !part[3].equals("episodes")) return TrackingHost.page(watched(kind, full), url);
            // Any type other than movies or episodes, seasons included, is served as the shows
            // list here. Trakt lists watchlisted seasons and episodes as types of their own, but
            // episodes get a 404 in this stub.
            if (part[2].equals("watchlist") && !part[3].equals("episodes")) return TrackingHost.page(listed(watchlist, kind, full), url);
            if (part[2].equals("favorites") && !part[3].equals("episodes")) return TrackingHost.page(listed(favorites, kind, full), url);
            if (part[2].equals("playback") && !part[3].equals("shows")) return TrackingHost.page(paused(kind, full), url);
        }
        if (method.equals("POST") && part.length == 3 && part[2].equals("history")) return addHistory(body);
        if (method.equals("POST") && (part[2].equals("watchlist") || part[2].equals("favorites"))
                && (part.length == 3 || part.length == 4 && part[3].equals("remove"))) {
            return change(part[2].equals("watchlist") ? watchlist : favorites, body, part.length == 4);
        }
        return TrackingHost.error(404, "not_found");
    }

    /** Watched movies or shows, most recently watched first, with plays and (shows) seasons and episodes. */
    private JSONArray watched(String kind, boolean full) throws JSONException {
        Map<Integer, List<JSONObject>> byTitle = new LinkedHashMap<>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.getJSONObject(i);
            if (entry.has(kind)) byTitle.computeIfAbsent(entry.getInt(kind), id -> new ArrayList<>()).add(entry);
        }
        List<JSONObject> items = new ArrayList<>();
        for (Map.Entry<Integer, List<JSONObject>> title : byTitle.entrySet()) {
            String last = "";
            TreeMap<Integer, TreeMap<Integer, JSONObject>> seasons = new TreeMap<>();
            for (JSONObject entry : title.getValue()) {
                String at = entry.getString("at");
                if (at.compareTo(last) > 0) last = at;
                if (kind.equals("show")) {
                    JSONObject episode = seasons.computeIfAbsent(entry.getInt("season"), s -> new TreeMap<>())
                            .computeIfAbsent(entry.getInt("episode"), e -> new JSONObject());
                    episode.put("number", entry.getInt("episode")).put("plays", episode.optInt("plays") + 1);
                    if (at.compareTo(episode.optString("last_watched_at")) > 0) episode.put("last_watched_at", at);
                }
            }
            JSONObject item = new JSONObject().put("plays", title.getValue().size()).put("last_watched_at", last).put("last_updated_at", last)
                    .put(kind, TrackingHost.media("trakt", kind, TrackingHost.title(kind, title.getKey()), full));
            if (kind.equals("show")) {
                JSONArray numbered = new JSONArray();
                for (Map.Entry<Integer, TreeMap<Integer, JSONObject>> season : seasons.entrySet()) {
                    numbered.put(new JSONObject().put("number", season.getKey()).put("episodes", new JSONArray(season.getValue().values())));
                }
                item.put("reset_at", JSONObject.NULL).put("seasons", numbered);
            }
            items.add(item);
        }
        items.sort((a, b) -> b.optString("last_watched_at").compareTo(a.optString("last_watched_at")));
        return new JSONArray(items);
    }

    /** A list's movies or shows in the order they were added (rank). */
    private JSONArray listed(JSONArray list, String kind, boolean full) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            if (!entry.has(kind)) continue;
            items.put(new JSONObject().put("rank", items.length() + 1).put("id", i + 1).put("listed_at", entry.getString("at"))
                    .put("notes", JSONObject.NULL).put("type", kind)
                    .put(kind, TrackingHost.media("trakt", kind, TrackingHost.title(kind, entry.getInt(kind)), full)));
        }
        return items;
    }

    /** Paused movies, or paused episodes with their show. */
    private JSONArray paused(String kind, boolean full) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < playback.length(); i++) {
            JSONObject entry = playback.getJSONObject(i);
            if (!entry.has(kind)) continue;
            JSONObject title = TrackingHost.title(kind, entry.getInt(kind));
            JSONObject item = new JSONObject().put("progress", entry.getDouble("progress")).put("paused_at", entry.getString("at"))
                    .put("id", i + 1).put("type", kind.equals("movie") ? "movie" : "episode");
            if (kind.equals("show")) {
                JSONObject known = TrackingHost.episode(title, entry.getInt("season"), entry.getInt("episode"));
                JSONObject episode = new JSONObject().put("season", entry.getInt("season")).put("number", entry.getInt("episode"))
                        .put("title", known.getString("name")).put("ids", new JSONObject().put("tmdb", known.getInt("id")));
                if (full) episode.put("runtime", known.getInt("runtime"));
                item.put("episode", episode);
            }
            items.put(item.put(kind, TrackingHost.media("trakt", kind, title, full)));
        }
        return items;
    }

    /** Adds watched movies and episodes; unknown titles come back in not_found, unknown episodes are skipped. */
    private MockResponse addHistory(JSONObject body) throws JSONException {
        int movies = 0, episodes = 0;
        JSONObject missing = notFound();
        JSONArray sent = body.optJSONArray("movies");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i), title = TrackingHost.title("movie", item.optJSONObject("ids"));
            if (title == null) { missing.getJSONArray("movies").put(item); continue; }
            history.put(new JSONObject().put("movie", title.getInt("id")).put("at", watchedAt(item)));
            movies++;
        }
        // Only the movies and shows arrays are read. Top-level seasons and episodes arrays, which
        // Trakt also accepts for history, are ignored here.
        sent = body.optJSONArray("shows");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i), title = TrackingHost.title("show", item.optJSONObject("ids"));
            if (title == null) { missing.getJSONArray("shows").put(item); continue; }
            // A show sent without seasons, or a season sent without episodes, adds nothing here.
            // Trakt instead marks every episode of that show or season watched.
            JSONArray seasons = item.optJSONArray("seasons");
            for (int s = 0; seasons != null && s < seasons.length(); s++) {
                JSONArray numbers = seasons.getJSONObject(s).optJSONArray("episodes");
                int season = seasons.getJSONObject(s).optInt("number");
                for (int e = 0; numbers != null && e < numbers.length(); e++) {
                    JSONObject episode = numbers.getJSONObject(e);
                    if (TrackingHost.episode(title, season, episode.optInt("number")) == null) continue;
                    history.put(new JSONObject().put("show", title.getInt("id")).put("season", season)
                            .put("episode", episode.optInt("number")).put("at", watchedAt(episode)));
                    episodes++;
                }
            }
        }
        return StandIns.json(new JSONObject().put("added", new JSONObject().put("movies", movies).put("episodes", episodes))
                .put("not_found", missing)).setResponseCode(201);
    }

    private static String watchedAt(JSONObject item) {
        String at = item.optString("watched_at");
        try { return TrackingHost.iso(TrackingHost.millis(at)); } catch (RuntimeException unset) { return TrackingHost.now(); }
    }

    /** Adds titles to (or removes them from) the watchlist or favourites. */
    private MockResponse change(JSONArray list, JSONObject body, boolean remove) throws JSONException {
        JSONObject done = new JSONObject(), existing = new JSONObject(), missing = notFound();
        for (String kinds : new String[] {"movies", "shows"}) {
            String kind = kinds.equals("movies") ? "movie" : "show";
            int count = 0, present = 0;
            JSONArray sent = body.optJSONArray(kinds);
            for (int i = 0; sent != null && i < sent.length(); i++) {
                JSONObject title = TrackingHost.title(kind, sent.getJSONObject(i).optJSONObject("ids"));
                if (title == null) { missing.getJSONArray(kinds).put(sent.getJSONObject(i)); continue; }
                int at = find(list, kind, title.getInt("id"));
                if (remove && at >= 0) { list.remove(at); count++; }
                else if (!remove && at >= 0) present++;
                else if (!remove) { list.put(new JSONObject().put(kind, title.getInt("id")).put("at", TrackingHost.now())); count++; }
            }
            done.put(kinds, count);
            existing.put(kinds, present);
        }
        // Seasons and episodes in the body are never read, so they always count 0 here, although
        // Trakt's watchlist and favorites accept them.
        JSONObject reply = new JSONObject().put(remove ? "deleted" : "added", done.put("seasons", 0).put("episodes", 0));
        if (!remove) reply.put("existing", existing.put("seasons", 0).put("episodes", 0));
        reply.put("not_found", missing).put("list", new JSONObject().put("updated_at", TrackingHost.now()).put("item_count", list.length()));
        return StandIns.json(reply).setResponseCode(remove ? 200 : 201);
    }

    private static int find(JSONArray list, String kind, int id) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optInt(kind, -1) == id) return i;
        return -1;
    }

    private static JSONObject notFound() throws JSONException {
        return new JSONObject().put("movies", new JSONArray()).put("shows", new JSONArray())
                .put("seasons", new JSONArray()).put("episodes", new JSONArray()).put("people", new JSONArray());
    }
}
