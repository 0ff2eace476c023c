// Stand-in for the tracking API proxy at https://tracking-api.example/api/v1/ (Trakt under trakt/, SIMKL under simkl/)
// and for the providers' activation page, here https://tracking-api.example/activate. A device code (Trakt) or PIN
// (SIMKL) stays pending until someone approves it on the activation page, as a person does in a browser: a POST of
// user_code and username. The approval signs that account of stubs/data/tracking.json in (a fresh copy of its data);
// later requests find it by their bearer token. Trakt tokens expire and are refreshed with a one-use refresh token.
// Titles are matched against stubs/data/tmdb.json by tmdb or imdb id.
package com.rentalin.tv.stubs;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrackingHost implements Function<RecordedRequest, MockResponse> {
    static final String ACTIVATE = "https://tracking-api.example/activate";
    private static final String API = "/api/v1/";
    private static long lastStamp;
    private final SecureRandom random = new SecureRandom();
    /** Pending and approved codes by user code. */
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** The account a refresh token renews; each refresh token works once. */
    private final Map<String, Account> refreshTokens = new HashMap<>();

    /** One signed-in account's sync endpoints (path after trakt/api or simkl). */
    interface Account {
        MockResponse serve(String method, String path, HttpUrl url, JSONObject body) throws JSONException;
    }

    private static final class Code {
        String service, device, user;
        long expires;
        Account account;
        JSONObject token;
    }

    private static final class Session {
        String service;
        Account account;
        long expires;
    }

    @Override public synchronized MockResponse apply(RecordedRequest request) {
        try { return answer(request); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath(), method = request.getMethod(), text = request.getBody().readUtf8().trim();
        boolean post = method.equals("POST"), get = method.equals("GET");
        if (path.equals("/activate")) return activate(post, text);
        // The request body is never read, so a device code is issued with no client_id at all,
        // unlike Trakt, which requires its client_id in this request.
        if (post && path.equals(API + "trakt/auth/oauth/device/code")) return StandIns.json(begin("trakt"));
        // Only the device code is read from the body; Trakt also requires client_id and
        // client_secret here, and this stub answers without them.
        if (post && path.equals(API + "trakt/auth/oauth/device/token")) return deviceToken(body(text).optString("code"));
        // Trakt's refresh grant also requires client_id, client_secret and redirect_uri; this stub
        // checks only grant_type and the refresh token itself.
        if (post && path.equals(API + "trakt/auth/oauth/token")) return refresh(body(text));
        // No client_id query parameter is needed here, unlike SIMKL, whose PIN request requires
        // one.
        if (get && path.equals(API + "simkl/oauth/pin")) return StandIns.json(begin("simkl"));
        if (get && path.startsWith(API + "simkl/oauth/pin/")) return pin(url.pathSegments().get(url.pathSize() - 1));
        String service = path.startsWith(API + "trakt/api/") ? "trakt" : path.startsWith(API + "simkl/") ? "simkl" : null;
        if (service == null) return error(404, "not_found");
        // Only the bearer token is checked. A request without the trakt-api-key and
        // trakt-api-version headers that Trakt requires, or without SIMKL's simkl-api-key, still
        // succeeds here.
        Session session = session(request.getHeader("Authorization"), service);
        if (session == null) return error(401, "invalid_token");
        String rest = path.substring((API + (service.equals("trakt") ? "trakt/api" : "simkl")).length());
        return session.account.serve(method, rest, url, body(text));
    }

    private JSONObject begin(String service) throws JSONException {
        JSONObject settings = settings();
        Code code = new Code();
        code.service = service;
        code.device = hex(20);
        do code.user = userCode(service.equals("trakt") ? 8 : 5); while (codes.containsKey(code.user));
        code.expires = System.currentTimeMillis() + settings.getInt("code_seconds") * 1000L;
        codes.put(code.user, code);
        JSONObject reply = new JSONObject();
        if (service.equals("simkl")) reply.put("result", "OK");
        return reply.put("device_code", code.device).put("user_code", code.user).put("verification_url", ACTIVATE)
                .put("expires_in", settings.getInt("code_seconds")).put("interval", settings.getInt("poll_interval"));
    }

    /** Trakt's device token poll: 400 while pending, 404 unknown, 409 already used, 410 expired. */
    private MockResponse deviceToken(String device) throws JSONException {
        for (Code code : codes.values()) {
            if (!code.service.equals("trakt") || !code.device.equals(device)) continue;
            if (code.token != null) return error(409, "already_used");
            if (System.currentTimeMillis() > code.expires) return error(410, "expired_token");
            // Polling faster than the interval never gets Trakt's 429 slow-down answer here. The
            // activation page can only approve, so the 418 that Trakt sends for a denied code
            // never occurs either.
            if (code.account == null) return error(400, "authorization_pending");
            code.token = issue("trakt", code.account);
            return StandIns.json(code.token);
        }
        return error(404, "invalid_device_code");
    }

    /** SIMKL's PIN poll: "KO" while pending, then the token (again on later polls); 404 for an unknown or expired PIN. */
    private MockResponse pin(String user) throws JSONException {
        Code code = codes.get(user);
        if (code == null || !code.service.equals("simkl") || code.token == null && System.currentTimeMillis() > code.expires) {
            return error(404, "invalid_pin");
        }
        if (code.account == null) return StandIns.json(new JSONObject().put("result", "KO").put("message", "Authorization pending"));
        if (code.token == null) code.token = issue("simkl", code.account).put("result", "OK");
        return StandIns.json(code.token);
    }

    private MockResponse refresh(JSONObject body) throws JSONException {
        if (!"refresh_token".equals(body.optString("grant_type"))) return error(400, "unsupported_grant_type");
        Account account = refreshTokens.remove(body.optString("refresh_token"));
        return account == null ? error(401, "invalid_grant") : StandIns.json(issue("trakt", account));
    }

    private JSONObject issue(String service, Account account) throws JSONException {
        int seconds = new JSONObject(StandIns.data("tracking.json")).getJSONObject(service).getInt("token_seconds");
        Session session = new Session();
        session.service = service;
        session.account = account;
        session.expires = seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L;
        String access = hex(32);
        sessions.put(access, session);
        JSONObject token = new JSONObject().put("access_token", access).put("token_type", "bearer");
        if (seconds > 0) {
            String refresh = hex(32);
            refreshTokens.put(refresh, account);
            token.put("expires_in", seconds).put("refresh_token", refresh);
        }
        return token.put("scope", "public").put("created_at", System.currentTimeMillis() / 1000);
    }

    private Session session(String authorization, String service) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Session session = sessions.get(authorization.substring(7).trim());
        if (session == null || !session.service.equals(service)) return null;
        return session.expires > 0 && System.currentTimeMillis() > session.expires ? null : session;
    }

    /** The activation page: GET shows the form, POST (user_code, username) approves the code for that account. */
    private MockResponse activate(boolean post, String form) throws JSONException {
        if (!post) {
            return page(200, "<form method=\"post\"><label>Code <input name=\"user_code\"></label>"
                    + "<label>Signed in as <input name=\"username\"></label><button>Approve</button></form>");
        }
        HttpUrl fields = HttpUrl.parse("https://form.invalid/?" + form);
        Code code = codes.get(String.valueOf(fields.queryParameter("user_code")).trim().toUpperCase(Locale.ROOT));
        if (code == null || code.account != null || System.currentTimeMillis() > code.expires) {
            return page(404, "This code is not valid or has expired.");
        }
        String user = String.valueOf(fields.queryParameter("username")).trim();
        JSONObject data = new JSONObject(StandIns.data("tracking.json")).getJSONObject(code.service)
                .getJSONObject("accounts").optJSONObject(user);
        if (data == null) return page(404, "There is no " + code.service + " account named " + user + ".");
        code.account = code.service.equals("trakt") ? new TraktAccount(data) : new SimklAccount(data);
        return page(200, "Approved: this device may now use the " + code.service + " account " + user + ".");
    }

    private String hex(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++) text.append(String.format("%02x", random.nextInt(256)));
        return text.toString();
    }

    private String userCode(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(letters.charAt(random.nextInt(letters.length())));
        return text.toString();
    }

    private static JSONObject body(String text) throws JSONException {
        return text.startsWith("{") ? new JSONObject(text) : new JSONObject();
    }

    private static MockResponse page(int code, String html) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!doctype html><title>Activate</title>" + html);
    }

    static MockResponse error(int code, String error) throws JSONException {
        return StandIns.json(new JSONObject().put("error", error)).setResponseCode(code);
    }

    static JSONObject settings() throws JSONException { return new JSONObject(StandIns.data("tracking.json")); }

    // ---- shared by the account classes ----

    /** The tmdb.json movie ("movie") or show ("show") with this tmdb or imdb id; null when unknown. */
    static JSONObject title(String kind, JSONObject ids) throws JSONException {
        if (ids == null) return null;
        String tmdb = ids.optString("tmdb"), imdb = ids.optString("imdb");
        JSONArray all = new JSONObject(StandIns.data("tmdb.json")).getJSONArray(kind.equals("movie") ? "movies" : "shows");
        for (int i = 0; i < all.length(); i++) {
            JSONObject title = all.getJSONObject(i);
            if (String.valueOf(title.getInt("id")).equals(tmdb) || title.getString("imdb_id").equals(imdb)) return title;
        }
        return null;
    }

    static JSONObject title(String kind, int tmdb) throws JSONException {
        return title(kind, new JSONObject().put("tmdb", tmdb));
    }

    /** A title as the provider names it: title, year and ids (its own id is the tmdb id plus an offset). */
    static JSONObject media(String service, String kind, JSONObject title, boolean full) throws JSONException {
        boolean movie = kind.equals("movie");
        String name = title.getString(movie ? "title" : "name"), date = title.optString(movie ? "release_date" : "first_air_date");
        int id = title.getInt("id");
        JSONObject ids = service.equals("trakt") ? new JSONObject().put("trakt", 300000 + id) : new JSONObject().put("simkl", 500000 + id);
        ids.put("slug", name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")).put("imdb", title.getString("imdb_id"));
        ids.put("tmdb", service.equals("trakt") ? (Object) id : String.valueOf(id));
        JSONObject media = new JSONObject().put("title", name).put("year", date.length() >= 4 ? Integer.parseInt(date.substring(0, 4)) : 0).put("ids", ids);
        if (full && movie) media.put("runtime", title.getInt("runtime"));
        return media;
    }

    /** The episode of a tmdb.json show, or null. */
    static JSONObject episode(JSONObject show, int season, int number) throws JSONException {
        JSONArray seasons = show.getJSONArray("seasons");
        for (int s = 0; s < seasons.length(); s++) {
            if (seasons.getJSONObject(s).getInt("season_number") != season) continue;
            JSONArray episodes = seasons.getJSONObject(s).getJSONArray("episodes");
            for (int e = 0; e < episodes.length(); e++) if (episodes.getJSONObject(e).getInt("episode_number") == number) return episodes.getJSONObject(e);
        }
        return null;
    }

    static boolean aired(JSONObject episode) {
        String date = episode.optString("air_date");
        return !date.isEmpty() && date.compareTo(LocalDate.now(ZoneOffset.UTC).toString()) <= 0;
    }

    /** One page of a list (page and limit parameters; the limit is capped by page_limit) with Trakt's paging headers. */
    static MockResponse page(JSONArray all, HttpUrl url) throws JSONException {
        int limit = Math.max(1, Math.min(number(url, "limit", 10), settings().getInt("page_limit")));
        int pages = Math.max(1, (all.length() + limit - 1) / limit), page = Math.max(1, number(url, "page", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(all.length(), page * limit); i++) items.put(all.get(i));
        return StandIns.json(items).setHeader("X-Pagination-Page", page).setHeader("X-Pagination-Limit", limit)
                .setHeader("X-Pagination-Page-Count", pages).setHeader("X-Pagination-Item-Count", all.length());
    }

    private static int number(HttpUrl url, String name, int fallback) {
        try { return url.queryParameter(name) == null ? fallback : Integer.parseInt(url.queryParameter(name)); }
        catch (NumberFormatException error) { return fallback; }
    }

    static long millis(String iso) { return Instant.parse(iso).toEpochMilli(); }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Now, as a time that is later than every time handed out before (changes are told apart by their times). */
    static synchronized String now() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return iso(lastStamp);
    }
}
