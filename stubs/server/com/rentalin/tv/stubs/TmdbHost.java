// Stand-in for the TMDB API as the app reaches it: through the media gateway (media-gateway.example/mediaApi/v1/tmdb/)
// and through the title proxy (titles.example/api/v1/tmdb/). Lists, genres, discover, search, details with appended
// parts, seasons, episodes, find, external ids and recommendations are computed from stubs/data/tmdb.json (movies and
// shows with their genres, dates, votes, popularity, trending score, cast, certifications and seasons) and the request.
package com.rentalin.tv.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class TmdbHost implements Function<RecordedRequest, MockResponse> {
    private final String prefix;

    /** Serves the API under the path prefix, e.g. "/mediaApi/v1/tmdb/". */
    public TmdbHost(String prefix) { this.prefix = prefix; }

    @Override public MockResponse apply(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String path = url.encodedPath();
            // No API key or bearer token is checked, whereas TMDB answers a request without valid
            // credentials with 401.
            if (!"GET".equals(request.getMethod()) || !path.startsWith(prefix)) return error(404, 34);
            List<String> s = url.pathSegments().subList(prefix.split("/").length - 1, url.pathSegments().size());
            // The language and region query parameters are never read, so names and overviews
            // always come from the data file as they are, whereas TMDB localizes them by language.
            JSONObject data = new JSONObject(StandIns.data("tmdb.json"));
            String first = s.isEmpty() ? "" : s.get(0);
            int size = s.size();
            // The last segment is TMDB's time window (day or week), and it is ignored here: both
            // windows give the same order, by the file's trending score.
            if (size == 3 && first.equals("trending") && isType(s.get(1))) {
                return page(sorted(titles(data, s.get(1), null), "trending", false), s.get(1), true, url, data);
            }
            if (size == 3 && first.equals("genre") && isType(s.get(1)) && s.get(2).equals("list")) {
                return StandIns.json(new JSONObject().put("genres", data.getJSONObject("genres").getJSONArray(s.get(1))));
            }
            if (size == 2 && first.equals("discover") && isType(s.get(1))) return page(discover(data, s.get(1), url), s.get(1), false, url, data);
            if (size == 2 && first.equals("search")) return search(data, s.get(1), url);
            if (size == 2 && first.equals("find")) return find(data, s.get(1), url);
            if (size >= 2 && isType(first)) {
                String type = first;
                // now_playing, upcoming and on_the_air are chosen by membership in the title's
                // "lists" array, not by release or air dates and region as TMDB chooses them.
                if (size == 2 && list(type, s.get(1)) != null) {
                    String[] order = list(type, s.get(1));
                    return page(sorted(titles(data, type, order[0]), order[1], false), type, false, url, data);
                }
                JSONObject title = title(data, type, s.get(1));
                if (title == null) return error(404, 34);
                if (size == 2) return StandIns.json(details(data, type, title, url.queryParameter("append_to_response")));
                if (size == 3 && s.get(2).equals("external_ids")) return StandIns.json(externalIds(title));
                if (size == 3 && s.get(2).equals("recommendations")) return page(recommendations(data, type, title), type, true, url, data);
                if (type.equals("tv") && s.get(2).equals("season") && (size == 4 || size == 6 && s.get(4).equals("episode"))) {
                    JSONObject season = season(title, s.get(3));
                    if (season == null) return error(404, 34);
                    if (size == 4) return StandIns.json(season);
                    JSONArray episodes = season.getJSONArray("episodes");
                    for (int i = 0; i < episodes.length(); i++) {
                        if (String.valueOf(episodes.getJSONObject(i).getInt("episode_number")).equals(s.get(5))) return StandIns.json(episodes.getJSONObject(i));
                    }
                }
            }
            return error(404, 34);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The list named by the path, as {list membership or null for all, ordering field}; null for no such list. */
    private static String[] list(String type, String name) {
        if (name.equals("popular")) return new String[] {null, "popularity"};
        if (name.equals("top_rated")) return new String[] {null, "vote_average"};
        if (type.equals("movie") && (name.equals("now_playing") || name.equals("upcoming"))) return new String[] {name, "popularity"};
        if (type.equals("tv") && name.equals("on_the_air")) return new String[] {name, "popularity"};
        return null;
    }

    private static boolean isType(String type) { return type.equals("movie") || type.equals("tv"); }

    private static JSONArray all(JSONObject data, String type) throws Exception { return data.getJSONArray(type.equals("movie") ? "movies" : "shows"); }

    private static List<JSONObject> titles(JSONObject data, String type, String list) throws Exception {
        List<JSONObject> titles = new ArrayList<>();
        JSONArray all = all(data, type);
        for (int i = 0; i < all.length(); i++) {
            JSONObject title = all.getJSONObject(i);
            if (list == null || contains(title.optJSONArray("lists"), list)) titles.add(title);
        }
        return titles;
    }

    private static JSONObject title(JSONObject data, String type, String id) throws Exception {
        for (JSONObject title : titles(data, type, null)) if (String.valueOf(title.getInt("id")).equals(id)) return title;
        return null;
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; array != null && i < array.length(); i++) if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) return true;
        return false;
    }

    /** Orders by a numeric or text field (dates are ISO text), highest first unless ascending. */
    private static List<JSONObject> sorted(List<JSONObject> titles, String field, boolean ascending) {
        Comparator<JSONObject> order = (a, b) -> {
            Object x = a.opt(field), y = b.opt(field);
            if (x instanceof Number && y instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            return String.valueOf(x == null ? "" : x).compareTo(String.valueOf(y == null ? "" : y));
        };
        titles.sort(ascending ? order : order.reversed());
        return titles;
    }

    private static List<JSONObject> discover(JSONObject data, String type, HttpUrl url) throws Exception {
        boolean movie = type.equals("movie");
        String dateField = movie ? "release_date" : "first_air_date";
        String year = movie ? parameter(url, "primary_release_year", "year") : parameter(url, "first_air_date_year");
        String after = movie ? parameter(url, "primary_release_date.gte", "release_date.gte") : parameter(url, "first_air_date.gte");
        String before = movie ? parameter(url, "primary_release_date.lte", "release_date.lte") : parameter(url, "first_air_date.lte");
        String genres = url.queryParameter("with_genres");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject title : titles(data, type, null)) {
            String date = title.optString(dateField);
            if (genres != null && !genresMatch(title.getJSONArray("genre_ids"), genres)) continue;
            if (year != null && !date.startsWith(year + "-")) continue;
            if (after != null && (date.isEmpty() || date.compareTo(after) < 0)) continue;
            if (before != null && (date.isEmpty() || date.compareTo(before) > 0)) continue;
            if (title.getInt("vote_count") < number(url, "vote_count.gte")) continue;
            if (title.getDouble("vote_average") < number(url, "vote_average.gte")) continue;
            found.add(title);
        }
        // sort_by is field.asc or field.desc; the release date keys name the title's own date; anything else is popularity.desc.
        String sort = url.queryParameter("sort_by") == null ? "popularity.desc" : url.queryParameter("sort_by");
        String field = sort.replaceFirst("\\.(asc|desc)$", "");
        if (field.equals("primary_release_date") || field.equals("release_date") || field.equals("first_air_date")) field = dateField;
        if (field.equals("original_title") || field.equals("original_name")) field = movie ? "title" : "name";
        if (!Arrays.asList("popularity", "vote_average", "vote_count", "title", "name", dateField).contains(field) || !sort.matches(".*\\.(asc|desc)")) {
            field = "popularity";
            sort = "popularity.desc";
        }
        return sorted(found, field, sort.endsWith(".asc"));
    }

    /** with_genres: "," means all of them, "|" any of them. */
    private static boolean genresMatch(JSONArray ids, String genres) {
        for (String all : genres.split(",")) {
            boolean any = false;
            for (String one : all.split("\\|")) any |= contains(ids, one.trim());
            if (!any) return false;
        }
        return true;
    }

    private static String parameter(HttpUrl url, String... names) {
        for (String name : names) if (url.queryParameter(name) != null) return url.queryParameter(name);
        return null;
    }

    private static double number(HttpUrl url, String name) {
        try { return url.queryParameter(name) == null ? Double.NEGATIVE_INFINITY : Double.parseDouble(url.queryParameter(name)); }
        catch (NumberFormatException error) { return Double.NEGATIVE_INFINITY; }
    }

    private static MockResponse search(JSONObject data, String kind, HttpUrl url) throws Exception {
        if (!kind.equals("multi") && !isType(kind)) return error(404, 34);
        String query = url.queryParameter("query") == null ? "" : url.queryParameter("query").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        Map<Integer, JSONObject> cast = new LinkedHashMap<>();
        for (String type : new String[] {"movie", "tv"}) {
            String name = type.equals("movie") ? "title" : "name";
            for (JSONObject title : titles(data, type, null)) {
                String names = (title.optString(name) + "\n" + title.optString("original_" + name)).toLowerCase();
                // A title matches only when the query is a case-insensitive substring of its name
                // or original name, whereas TMDB's search also matches alternative and translated
                // titles. An empty query matches nothing.
                if (!query.isEmpty() && names.contains(query) && (kind.equals("multi") || kind.equals(type))) found.add(item(type, title, kind.equals("multi")));
                JSONArray members = title.getJSONArray("cast");
                for (int i = 0; i < members.length(); i++) cast.putIfAbsent(members.getJSONObject(i).getInt("id"), members.getJSONObject(i));
            }
        }
        sorted(found, "popularity", false);
        // People come from the cast lists and follow the titles.
        for (JSONObject member : cast.values()) {
            String name = member.getString("name");
            if (kind.equals("multi") && !query.isEmpty() && name.toLowerCase().contains(query)) {
                found.add(new JSONObject().put("id", member.getInt("id")).put("media_type", "person").put("name", name)
                        .put("profile_path", member.optString("profile_path")).put("known_for_department", "Acting").put("adult", false));
            }
        }
        return paged(found, url, data);
    }

    private static MockResponse find(JSONObject data, String id, HttpUrl url) throws Exception {
        // Only imdb_id is accepted as external_source, and anything else gets a 400, whereas
        // TMDB's find also accepts other sources such as tvdb_id.
        if (!"imdb_id".equals(url.queryParameter("external_source"))) return error(400, 7);
        JSONObject body = new JSONObject();
        for (String type : new String[] {"movie", "tv"}) {
            JSONArray results = new JSONArray();
            for (JSONObject title : titles(data, type, null)) if (title.getString("imdb_id").equals(id)) results.put(item(type, title, true));
            body.put(type + "_results", results);
        }
        // Person, episode and season results are always empty here, even where TMDB would find a
        // match for the IMDb id.
        body.put("person_results", new JSONArray()).put("tv_episode_results", new JSONArray()).put("tv_season_results", new JSONArray());
        return StandIns.json(body);
    }

    private static JSONObject externalIds(JSONObject title) throws Exception {
        // Only the TMDB id and the IMDb id are returned, whereas TMDB's external_ids also carries
        // other ids, such as tvdb_id for shows and social media ids.
        return new JSONObject().put("id", title.getInt("id")).put("imdb_id", title.getString("imdb_id"));
    }

    /** Titles of the same type sharing a genre, most popular first. */
    private static List<JSONObject> recommendations(JSONObject data, String type, JSONObject of) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray genres = of.getJSONArray("genre_ids");
        for (JSONObject title : titles(data, type, null)) {
            if (title.getInt("id") == of.getInt("id")) continue;
            for (int i = 0; i < genres.length(); i++) {
                if (contains(title.getJSONArray("genre_ids"), genres.get(i))) { found.add(title); break; }
            }
        }
        return sorted(found, "popularity", false);
    }

    /** The list entry of a title, as lists, discover, search and find give it. */
    private static JSONObject item(String type, JSONObject title, boolean mediaType) throws Exception {
        boolean movie = type.equals("movie");
        String name = movie ? "title" : "name";
        // adult is always false, whatever the title.
        JSONObject item = new JSONObject().put("id", title.getInt("id")).put("adult", false);
        if (mediaType) item.put("media_type", type);
        // original_language is always "en", whereas TMDB gives each title's actual original
        // language.
        item.put(name, title.getString(name)).put("original_" + name, title.optString("original_" + name, title.getString(name)))
                .put("overview", title.optString("overview")).put("poster_path", title.optString("poster_path"))
                .put("backdrop_path", title.optString("backdrop_path"))
                .put(movie ? "release_date" : "first_air_date", title.optString(movie ? "release_date" : "first_air_date"))
                .put("genre_ids", title.getJSONArray("genre_ids")).put("original_language", "en")
                .put("vote_average", title.getDouble("vote_average")).put("vote_count", title.getInt("vote_count"))
                .put("popularity", title.getDouble("popularity"));
        return item;
    }

    private static MockResponse page(List<JSONObject> titles, String type, boolean mediaType, HttpUrl url, JSONObject data) throws Exception {
        return paged(items(type, titles, mediaType), url, data);
    }

    private static List<JSONObject> items(String type, List<JSONObject> titles, boolean mediaType) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject title : titles) items.add(item(type, title, mediaType));
        return items;
    }

    /** One page of results; pages run from 1 to 500 as in TMDB, with page_size results each. */
    private static MockResponse paged(List<JSONObject> items, HttpUrl url, JSONObject data) throws Exception {
        int page;
        try { page = url.queryParameter("page") == null ? 1 : Integer.parseInt(url.queryParameter("page")); }
        catch (NumberFormatException error) { return error(400, 22); }
        if (page < 1 || page > 500) return error(400, 22);
        return StandIns.json(pageBody(items, page, data));
    }

    private static JSONObject pageBody(List<JSONObject> items, int page, JSONObject data) throws Exception {
        int size = data.getInt("page_size");
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) results.put(items.get(i));
        return new JSONObject().put("page", page).put("results", results)
                .put("total_pages", Math.max(1, (items.size() + size - 1) / size)).put("total_results", items.size());
    }

    private static JSONObject details(JSONObject data, String type, JSONObject title, String append) throws Exception {
        boolean movie = type.equals("movie");
        JSONObject details = item(type, title, false);
        details.remove("genre_ids");
        JSONArray genres = new JSONArray(), known = data.getJSONObject("genres").getJSONArray(type);
        for (int i = 0; i < known.length(); i++) if (contains(title.getJSONArray("genre_ids"), known.getJSONObject(i).getInt("id"))) genres.put(known.getJSONObject(i));
        details.put("genres", genres).put("imdb_id", title.getString("imdb_id"));
        if (movie) {
            // The status is always "Post Production" for titles in the upcoming list and
            // "Released" for all others, whereas TMDB has more states, such as "Planned" and "In
            // Production".
            details.put("runtime", title.getInt("runtime")).put("status", contains(title.optJSONArray("lists"), "upcoming") ? "Post Production" : "Released");
        } else {
            JSONArray seasons = new JSONArray(), all = title.getJSONArray("seasons");
            int episodes = 0, numbered = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject season = season(title, String.valueOf(all.getJSONObject(i).getInt("season_number")));
                int count = season.getJSONArray("episodes").length();
                if (season.getInt("season_number") > 0) { episodes += count; numbered++; }
                seasons.put(new JSONObject().put("id", season.getInt("id")).put("season_number", season.getInt("season_number"))
                        .put("name", season.getString("name")).put("episode_count", count)
                        .put("poster_path", season.getString("poster_path")).put("air_date", season.getString("air_date")));
            }
            details.put("seasons", seasons).put("number_of_episodes", episodes).put("number_of_seasons", numbered);
        }
        List<String> parts = append == null ? new ArrayList<>() : Arrays.asList(append.split(","));
        JSONObject certifications = title.getJSONObject("certifications");
        if (parts.contains("credits")) {
            JSONArray cast = new JSONArray(), members = title.getJSONArray("cast");
            for (int i = 0; i < members.length(); i++) cast.put(new JSONObject(members.getJSONObject(i).toString()).put("order", i));
            // Crew is always an empty array, whereas TMDB lists the title's crew alongside the
            // cast.
            details.put("credits", new JSONObject().put("id", title.getInt("id")).put("cast", cast).put("crew", new JSONArray()));
        }
        if (movie && parts.contains("release_dates")) {
            JSONArray results = new JSONArray();
            for (Iterator<String> countries = certifications.keys(); countries.hasNext(); ) {
                String country = countries.next();
                // Each country gets exactly one release, of type 3 (theatrical), dated at midnight
                // UTC on the title's release date, whereas TMDB can list several releases of
                // different types per country.
                results.put(new JSONObject().put("iso_3166_1", country).put("release_dates", new JSONArray().put(new JSONObject()
                        .put("certification", certifications.getString(country)).put("type", 3)
                        .put("release_date", title.getString("release_date") + "T00:00:00.000Z"))));
            }
            details.put("release_dates", new JSONObject().put("id", title.getInt("id")).put("results", results));
        }
        if (!movie && parts.contains("content_ratings")) {
            JSONArray results = new JSONArray();
            for (Iterator<String> countries = certifications.keys(); countries.hasNext(); ) {
                String country = countries.next();
                // descriptors is always empty, whereas TMDB can list content descriptors per
                // country.
                results.put(new JSONObject().put("iso_3166_1", country).put("rating", certifications.getString(country)).put("descriptors", new JSONArray()));
            }
            details.put("content_ratings", new JSONObject().put("id", title.getInt("id")).put("results", results));
        }
        if (parts.contains("external_ids")) details.put("external_ids", externalIds(title));
        if (parts.contains("recommendations")) details.put("recommendations", pageBody(items(type, recommendations(data, type, title), true), 1, data));
        return details;
    }

    /** A season of a show with its episodes in TMDB's shape; null when the show has no such season. */
    private static JSONObject season(JSONObject show, String number) throws Exception {
        JSONObject season = null;
        JSONArray seasons = show.getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++) if (String.valueOf(seasons.getJSONObject(i).getInt("season_number")).equals(number)) season = seasons.getJSONObject(i);
        if (season == null) return null;
        int n = season.getInt("season_number");
        JSONArray episodes = new JSONArray(), source = season.getJSONArray("episodes");
        for (int i = 0; i < source.length(); i++) {
            JSONObject episode = source.getJSONObject(i);
            episodes.put(new JSONObject().put("id", episode.getInt("id")).put("show_id", show.getInt("id"))
                    .put("season_number", n).put("episode_number", episode.getInt("episode_number"))
                    .put("name", episode.getString("name")).put("overview", episode.optString("overview"))
                    .put("still_path", episode.optString("still_path")).put("runtime", episode.getInt("runtime"))
                    .put("air_date", episode.getString("air_date")));
        }
        // The season id is derived as show id times 100 plus the season number (show 1399, season
        // 2 gives 139902) and the overview is always empty, whereas TMDB gives seasons their own
        // ids and overviews.
        return new JSONObject().put("id", show.getInt("id") * 100 + n).put("season_number", n).put("name", season.getString("name"))
                .put("overview", "").put("poster_path", season.optString("poster_path"))
                .put("air_date", source.length() == 0 ? "" : source.getJSONObject(0).getString("air_date")).put("episodes", episodes);
    }

    /** TMDB's error body: 7 invalid parameter, 22 invalid page, 34 not found. */
    private static MockResponse error(int code, int status) throws Exception {
        String message = status == 34 ? "The resource you requested could not be found."
                : status == 22 ? "Invalid page: Pages start at 1 and max at 500. They are expected to be an integer."
                : "Invalid parameters: Your request parameters are incorrect.";
        return StandIns.json(new JSONObject().put("success", false).put("status_code", status).put("status_message", message)).setResponseCode(code);
    }
}
