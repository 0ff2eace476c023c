/*
 * Keeps per-account connections to the "trakt" and "simkl" tracking services and syncs them with
 * local state. Device or PIN login goes through begin, poll and connect, which store the token
 * AES-GCM encrypted in per-account preferences. One single-thread worker runs all background work
 * (completion reports, library syncs, list changes), so those tasks never overlap. Queued watch
 * events are posted one at a time, and the provider's watched set and library are pulled into the
 * same preferences. Results are written only if the stored token string is unchanged since the
 * work began, so a disconnect or reconnect mid-task discards stale data.
 */
package com.rentalin.tv.torrent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.rentalin.tv.data.TrackingBridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingAccounts {
  private static final String API =
      "https://tracking-api.example/api/v1/";
  /**
   * Holds the preferences objects that have a sync running. A second sync request for the same
   * object only sets a follow-up flag. Membership depends on getSharedPreferences returning one
   * shared instance per file name within a process.
   */
  private static final Set<SharedPreferences> syncing =
      Collections.newSetFromMap(new ConcurrentHashMap<SharedPreferences, Boolean>());
  /**
   * Every background task in this class runs here in submission order, so queue and library writes
   * from different tasks never interleave.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  private static volatile OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .callTimeout(20, TimeUnit.SECONDS)
      .build();

  /**
   * The Firebase user id selects the preferences file, so each signed-in user (or "guest" when
   * nobody is signed in) has separate tokens, queues and caches.
   */
  private static String account() {
    return FirebaseAuth.getInstance().getCurrentUser() == null
        ? "guest" : FirebaseAuth.getInstance().getCurrentUser().getUid();
  }

  public static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("tracking_" + account(), Context.MODE_PRIVATE);
  }

  private static String base(String service) {
    return API + (service.equals("trakt") ? "trakt/api" : "simkl");
  }

  private static String auth(String service) {
    return API + (service.equals("trakt") ? "trakt/auth" : "simkl");
  }

  /**
   * Synchronized so two threads cannot both find the alias missing and generate two keys; later
   * calls load the existing key from the Android keystore.
   */
  private static synchronized SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias("phantom_tracking")) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
          "phantom_tracking", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey("phantom_tracking", null);
  }

  /**
   * GCM picks a fresh IV on each init; the stored form is "base64(iv):base64(ciphertext)", which
   * token() splits on the colon.
   */
  private static String encrypt(String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
        + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  /**
   * Any failure (no stored value, a malformed string, a missing key, a tag mismatch) yields an
   * empty object. An unset token is "", which splits to one part and fails at parts[1], so callers
   * read a missing "access_token" as "not connected".
   */
  static JSONObject token(SharedPreferences p, String service) {
    try {
      String[] parts = p.getString(service + "_token", "").split(":");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  public static boolean connected(Context c, String service) {
    return !token(prefs(c), service).optString("access_token").isEmpty();
  }

  /**
   * Local state is cleared before the connection change is published; TrackingConnections is told
   * the service is off.
   */
  public static synchronized void disconnect(Context c, String service) {
    clearLocal(prefs(c), service);
    TrackingConnections.publish(c, service, false);
  }

  /**
   * Removes every key of the service except those starting with service+"_cloud", plus all episode
   * caches, which are not per service. For "trakt", "trakt_token" and "trakt_queue" go while
   * "trakt_cloud_pending" and every "simkl_" key stay.
   */
  static synchronized void clearLocal(SharedPreferences p, String service) {
    SharedPreferences.Editor editor = p.edit();
    for (String key : p.getAll().keySet())
      if ((key.startsWith(service + "_") && !key.startsWith(service + "_cloud"))
          || key.startsWith("new_episodes_") || key.startsWith("upnext_")
          || key.startsWith("show_has_history_") || key.startsWith("episodes_checked_")
          || key.startsWith("episode_fingerprint_")) editor.remove(key);
    // Bumping the generation tells any reader of "episode_generation" that the episode caches were
    // invalidated.
    editor.putLong("episode_generation", p.getLong("episode_generation", 0L) + 1).apply();
  }

  /**
   * Dropping the sync, library, success and retry stamps means the next sync is neither throttled
   * nor delayed by an old retry time.
   */
  static synchronized void restore(SharedPreferences p, String service, JSONObject verifiedToken) throws Exception {
    p.edit().putString(service + "_token", encrypt(verifiedToken.toString()))
        .remove(service + "_sync_at").remove(service + "_library_at")
        .remove(service + "_success_at").remove(service + "_retry_at").apply();
  }

  public static String activationUrl(String service, JSONObject begin) {
    // The first field that holds an https URL wins, in the order listed; a missing or non-https
    // value falls through to the service's fixed page.
    for (String field : new String[]{"verification_uri_complete", "verification_url", "verification_uri"}) {
      String value = begin.optString(field);
      if (value.startsWith("https://")) return value;
    }
    return service.equals("trakt") ? "https://trakt.tv/activate" : "https://simkl.com/pin/";
  }

  /**
   * Sends a POST when body is non-null, otherwise a GET, with a bearer header only when access is
   * non-empty. Any non-2xx status becomes an ApiException with that code. A body of "null" or
   * empty text parses as an empty object, and text starting with "[" parses as an array.
   */
  private static Object request(String service, String url, JSONObject body, String access) throws Exception {
    var request = new Request.Builder().url(url)
        .header("User-Agent", "PhantomMovies/1")
        .header("Content-Type", "application/json");
    if (!access.isEmpty()) request.header("Authorization", "Bearer " + access);
    if (body != null) request.post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
    HttpUrl.Builder nextPage = HttpUrl.parse(url).newBuilder();
    try (Response response = client.newCall(request.build()).execute()) {
      if (!response.isSuccessful()) throw new ApiException(response.code());
      String text = response.body() == null ? "{}" : response.body().string().trim();
      if (text.equals("null")) text = "{}";
      Object value = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text.isEmpty() ? "{}" : text);
      // Only an unpaged GET that returned an array is expanded: POST replies, objects and requests
      // that already name a page come back as they are.
      if (body != null || !(value instanceof JSONArray)) return value;
      HttpUrl parsed = nextPage.build();
      if (parsed.queryParameter("page") != null) return value;
      // Append the remaining pages of a paginated list.
      int pages;
      // A missing header counts as one page and an unparsable one is treated the same way. With a
      // count of 3, pages 2 and 3 are fetched and their items appended in order.
      try { pages = Integer.parseInt(response.header("x-pagination-page-count", "1")); }
      catch (NumberFormatException ignored) { pages = 1; }
      if (pages > 1000) throw new IOException("Library pagination exceeds supported limit");
      for (int page = 2; page <= pages; page++) {
        // Each follow-up URL carries a page parameter, so the nested call returns its array
        // without paging again.
        JSONArray next = (JSONArray) request(
            service, parsed.newBuilder().setQueryParameter("page", String.valueOf(page)).build().toString(), null, access);
        for (int i = 0; i < next.length(); i++) ((JSONArray) value).put(next.get(i));
      }
      return value;
    }
  }

  /**
   * trakt's device-code endpoint takes an empty JSON POST; simkl's PIN endpoint is a plain GET.
   */
  public static JSONObject begin(String service) throws Exception {
    return (JSONObject) request(service, auth(service) + (service.equals("trakt") ? "/oauth/device/code" : "/oauth/pin"),
        service.equals("trakt") ? new JSONObject() : null, "");
  }

  /**
   * Returns null while the user has not yet approved, so the caller keeps polling; returns the
   * token object once it holds an access token.
   */
  public static JSONObject poll(String service, JSONObject begin) throws Exception {
    try {
      JSONObject result = (JSONObject) request(service, auth(service) +
          (service.equals("trakt") ? "/oauth/device/token"
              : "/oauth/pin/" + Uri.encode(begin.getString("user_code"))),
          service.equals("trakt") ? new JSONObject().put("code", begin.getString("device_code")) : null, "");
      // A reply whose message mentions "slow" is turned into status 429 so the caller can treat it
      // as a rate limit.
      if (result.optString("message").toLowerCase(Locale.ROOT).contains("slow"))
        throw new ApiException(429);
      return result.optString("access_token").isEmpty() ? null : result;
    } catch (ApiException e) {
      // For trakt a 400 means the code is still pending, so it is reported like an unapproved
      // poll; any other error is rethrown.
      if (e.status == 400 && service.equals("trakt")) return null;
      throw e;
    }
  }

  public static synchronized void connect(Context c, String service, JSONObject token) throws Exception {
    // saved_at is the base that access() measures the token lifetime from.
    token.put("saved_at", System.currentTimeMillis());
    SharedPreferences p = prefs(c);
    // Clearing first drops the previous account's queue, sent and watched sets and episode caches,
    // so none of them is applied to the new login.
    clearLocal(p, service);
    restore(p, service, token);
    TrackingConnections.publish(c, service, true);
    // Starts a background sync under the new token right away.
    sync(c);
  }

  /**
   * Returns a usable bearer token and throws ApiException(401) when none is stored. For trakt, the
   * token is renewed once saved_at plus (expires_in − 300 s) has passed, with at least 60 s. With
   * expires_in 3600 renewal starts after 3300 s; with 200 it starts after 60 s; with no expires_in
   * the value is 604800, giving 604500 s.
   */
  private static String access(SharedPreferences p, String service) throws Exception {
    // The encrypted string is captured before any network call so the write below can detect a
    // connect or disconnect that happened meanwhile.
    String encrypted = p.getString(service + "_token", "");
    JSONObject token = token(p, service);
    String access = token.optString("access_token");
    if (access.isEmpty()) throw new ApiException(401);
    if (service.equals("trakt")) {
      long lifetime = Math.max(60, token.optLong("expires_in", 604800) - 300);
      if (System.currentTimeMillis() > token.optLong("saved_at") + lifetime * 1000) {
        JSONObject body = new JSONObject().put("refresh_token", token.getString("refresh_token"))
            .put("grant_type", "refresh_token")
            .put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
        // A newer token already obtained through TrackingConnections is used before calling the
        // refresh endpoint. The cloud's copy of this same token is as stale as it, and a cloud that
        // cannot be read (or holds no enabled credential) does not stop the refresh.
        JSONObject shared = null, refreshed = null;
        try { shared = TrackingConnections.latest(p, service); } catch (Exception ignored) {}
        // A shared token is only used when its access token differs from the expired one.
        if (shared != null && !shared.optString("access_token").equals(access)) refreshed = shared;
        if (refreshed == null) {
          refreshed = (JSONObject) request(service, auth(service) + "/oauth/token", body, "");
        }
        refreshed.put("saved_at", System.currentTimeMillis());
        synchronized (TrackingAccounts.class) {
          // If the stored token changed during the refresh and it is not the refreshed token, the
          // account was reconnected or dropped, so the result is discarded and 401 is reported.
          if (!encrypted.equals(p.getString(service + "_token", "")) &&
              !token(p, service).optString("access_token").equals(refreshed.optString("access_token"))) {
            throw new ApiException(401);
          }
          // commit, not apply, so the renewed token is on disk before any request uses it.
          p.edit().putString(service + "_token", encrypt(refreshed.toString())).commit();
          // A token renewed here replaces the shared one, so the cloud's stale copy does not come back.
          if (shared != null && refreshed != shared) p.edit().putString(service + "_cloud_pending",
              "connect:" + UUID.randomUUID()).remove("cloud_checked_at").apply();
        }
        access = refreshed.getString("access_token");
      }
    }
    return access;
  }

  /**
   * Series and tv collapse to "tv", everything else to "movie". identity("series","42",2,5) gives
   * "tv:42:2:5"; with episode 0 the season is dropped, giving "tv:42".
   */
  public static String identity(String type, String id, int season, int episode) {
    type = "tv".equals(type) || "series".equals(type) ? "tv" : "movie";
    return type + ":" + id + (episode > 0 ? ":" + season + ":" + episode : "");
  }

  /**
   * True when either service's watched set, as written by the last sync, has this exact identity.
   */
  public static boolean watched(Context c, String type, String id, int season, int episode) {
    String identity = identity(type, id, season, episode);
    for (String service : new String[]{"trakt", "simkl"})
      if (prefs(c).getStringSet(service + "_watched", Collections.emptySet()).contains(identity))
        return true;
    return false;
  }

  /**
   * Reports a finish only at or past 90% of the duration: with duration 1000, position 900 queues
   * and 899 returns. A zero or negative duration and a null or empty id are ignored.
   */
  public static void completed(Context c, String type, String id, int season, int episode,
      long position, long duration) {
    if (duration <= 0 || position < duration * .9 || id == null || id.isEmpty()) return;
    // Preferences are resolved now, on the caller's thread, so the task keeps writing to the
    // account that was active when playback ended.
    var p = prefs(c.getApplicationContext());
    var identity = identity(type, id, season, episode);
    worker.execute(() -> {
      for (String service : new String[]{"trakt", "simkl"}) {
        try {
          if (token(p, service).optString("access_token").isEmpty()) continue;
          // An identity already sent is skipped, and an existing queue entry is kept, so repeated
          // reports of one title send it only once.
          if (p.getStringSet(service + "_sent", Collections.emptySet()).contains(identity)) continue;
          var queue = new JSONObject(p.getString(service + "_queue", "{}"));
          if (!queue.has(identity)) queue.put(identity, history(type, id, season, episode));
          p.edit().putString(service + "_queue", queue.toString()).commit();
          // While a retry time is in the future the event waits in the queue for the next sync to
          // flush it.
          if (System.currentTimeMillis() >= p.getLong(service + "_retry_at", 0))
            flush(p, service);
        } catch (Exception e) {
          // Any failure, including an identifier history() rejects, pushes the next attempt 60
          // seconds out and leaves the queue as last committed.
          p.edit().putLong(service + "_retry_at", System.currentTimeMillis() + 60_000)
              .putString(service + "_status", "Sync pending; automatic retry scheduled").apply();
        }
      }
    });
  }

  /**
   * Builds a sync/history body for one item stamped with the current UTC time. All-digit ids go
   * under "tmdb", "tt"+digits under "imdb", anything else throws. Shows need season ≥ 0 and
   * episode ≥ 1 and nest as seasons → episodes.
   */
  public static JSONObject history(String type, String id, int season, int episode) throws JSONException {
    var ids = new JSONObject();
    if (id.matches("[0-9]+")) ids.put("tmdb", Long.parseLong(id));
    else if (id.matches("tt[0-9]+")) ids.put("imdb", id);
    else throw new JSONException("Unsupported media identifier");
    var at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) {{
      setTimeZone(TimeZone.getTimeZone("UTC"));
    }}.format(new Date());
    var item = new JSONObject().put("ids", ids);
    boolean show = "tv".equals(type) || "series".equals(type);
    if (show) {
      if (season < 0 || episode < 1) throw new JSONException("Episode required");
      item.put("seasons", new JSONArray().put(new JSONObject().put("number", season)
          .put("episodes", new JSONArray().put(new JSONObject().put("number", episode).put("watched_at", at)))));
    } else item.put("watched_at", at);
    return new JSONObject().put(show ? "shows" : "movies", new JSONArray().put(item));
  }

  /**
   * Posts each queued entry separately to sync/history. An error from request or access propagates
   * out and leaves the entry and any later ones queued. Entries the provider could not match stay
   * queued, with a status message, and are retried on every flush.
   */
  private static void flush(SharedPreferences p, String service) throws Exception {
    var queue = new JSONObject(p.getString(service + "_queue", "{}"));
    var sent = new HashSet<>(p.getStringSet(service + "_sent", Collections.emptySet()));
    // Keys are copied into a list before the loop because the queue object is modified while
    // iterating.
    for (String key : new ArrayList<String>() {{
      var it = queue.keys();
      while (it.hasNext()) add(it.next());
    }}) {
      // Stops quietly if the service was disconnected between entries.
      if (token(p, service).optString("access_token").isEmpty()) return;
      var response = (JSONObject) request(service, base(service) + "/sync/history",
          queue.getJSONObject(key), access(p, service));
      // Only mark an entry sent when the provider matched every item.
      boolean unmatched = false;
      var missing = response.optJSONObject("not_found");
      if (missing != null) {
        var kinds = missing.keys();
        while (kinds.hasNext()) {
          var values = missing.optJSONArray(kinds.next());
          if (values != null && values.length() > 0) unmatched = true;
        }
      }
      if (unmatched) {
        p.edit().putString(service + "_status", "A title could not be matched by the provider").apply();
        continue;
      }
      // The key moves from queue to sent in one commit, so a crash cannot leave it in both or
      // neither.
      sent.add(key);
      queue.remove(key);
      p.edit().putString(service + "_queue", queue.toString())
          .putStringSet(service + "_sent", sent)
          .putString(service + "_status", "Watch history synced").commit();
      Thread.sleep(1_100); // space writes a little over a second apart
    }
  }

  /** Syncs the connected accounts' library and watch history in the background. */
  public static void sync(Context c) {
    sync(c, false);
  }

  public static void syncNow(Context c) {
    sync(c, true);
  }

  /**
   * Every call asks TrackingConnections to start and refresh, even when a sync is already running.
   */
  private static void sync(Context app, boolean immediate) {
    TrackingConnections.start(app);
    TrackingConnections.refresh(app);
    SharedPreferences p = prefs(app);
    if (!syncing.add(p)) {
      // A sync is already running for these preferences; flag one follow-up run, an immediate one
      // when this request (or an earlier flagged one) is immediate.
      p.edit().putBoolean("sync_requested", true)
          .putBoolean("sync_requested_now", immediate || p.getBoolean("sync_requested_now", false)).apply();
      return;
    }
    // Local history is read on the calling thread and only for immediate syncs; a background sync
    // queues nothing from local history.
    String localHistory = immediate
        ? TrackingBridge.localHistory(app).toString()
        : "[]";
    worker.execute(() -> {
      try {
        for (String service : new String[]{"trakt", "simkl"}) {
          // Disconnected services are skipped without touching their status.
          boolean connectedService = !token(p, service).optString("access_token").isEmpty();
          if (!connectedService) continue;
          try {
            long now = System.currentTimeMillis();
            // Background syncs skip a service whose retry time is still ahead or that succeeded
            // within the last 60 seconds; immediate syncs ignore both limits.
            if (!immediate && (now < p.getLong(service + "_retry_at", 0)
                || now - p.getLong(service + "_success_at", 0) < 60_000)) continue;
            p.edit().putString(service + "_status", "Syncing library and watch history…").apply();
            // Only simkl pulls its watched set here; trakt's set is rebuilt below from the
            // library's history list.
            if (service.equals("simkl")) pull(p, service, immediate);
            // The library is refetched on immediate syncs or once the cached copy is older than
            // five minutes.
            if (immediate || System.currentTimeMillis()
                - p.getLong(service + "_library_at", 0) > 5 * 60_000) {
              String token = access(p, service);
              String tokenIdentity = p.getString(service + "_token", "");
              JSONObject cached = TrackingLibrary.pull(app.getApplicationContext(), service,
                  endpoint -> request(service, base(service) + endpoint, null, token), p);
              synchronized (TrackingAccounts.class) {
                // If the token changed while the library downloaded, the result belongs to another
                // connection; continue drops it and skips the rest of this service's sync.
                if (!tokenIdentity.equals(p.getString(service + "_token", ""))) continue;
                var edit = p.edit()
                    .putString(service + "_library", cached.toString())
                    .putLong(service + "_library_at", System.currentTimeMillis());
                if (service.equals("trakt")) {
                  var watched = new HashSet<String>();
                  JSONArray playbackHistory = cached.optJSONArray("history");
                  if (playbackHistory != null) {
                    for (int i = 0; i < playbackHistory.length(); i++) {
                      JSONObject item = playbackHistory.getJSONObject(i);
                      // Each history item adds identities for its tmdb and imdb ids, both at
                      // episode and at title level.
                      add(watched, item.optString("mediaType"), new JSONObject()
                          .put("tmdb", item.optString("tmdbId"))
                          .put("imdb", item.optString("imdbId")),
                          item.optInt("season"), item.optInt("episode"));
                    }
                  }
                  edit.putStringSet(service + "_watched", watched)
                      .putLong(service + "_sync_at", System.currentTimeMillis());
                }
                edit.commit();
                TrackingRecommendations.refresh(app);
                // Refresh new-episode data for every show with watched episodes.
                if (p == prefs(app)) {
                  var providerShows = new HashSet<String>();
                  for (String identity : p.getStringSet(
                      service + "_watched", Collections.emptySet())) {
                    String[] fields = identity.split(":");
                    if (fields.length == 4 && fields[0].equals("tv"))
                      providerShows.add(fields[1]);
                  }
                  for (String providerShow : providerShows)
                    NewEpisodes.refresh(app, providerShow, ready -> {});
                }
              }
            }
            // Local completions are queued before the flush so they go out in the same pass.
            if (immediate) queueLocal(p, service, new JSONArray(localHistory));
            flush(p, service);
            boolean pending = new JSONObject(p.getString(service + "_queue", "{}")).length() > 0;
            JSONObject cached = TrackingLibrary.object(p.getString(service + "_library", "{}"));
            // The first true case picks the status: pending queue, then partial lists, then
            // missing playback data.
            String status = pending ? "Some watch history is still pending"
                : cached.optBoolean("partial") ? "Some provider lists are unavailable; previous items retained"
                : cached.optBoolean("playbackUnavailable")
                ? "Library synced; playback progress unavailable"
                : "Library and watch history synced";
            int unmatched = cached.optInt("unmatched");
            if (unmatched > 0) status += " · " + unmatched + " titles could not be matched";
            var terminalToken = token(p, service);
            // Success is recorded only if the service is still connected, so a disconnect during
            // the sync does not leave a success status behind.
            if (!terminalToken.optString("access_token").isEmpty()) {
              p.edit().putString(service + "_status", status)
                  .putLong(service + "_success_at", System.currentTimeMillis())
                  .remove(service + "_retry_at").apply();
            }
          } catch (Exception e) {
            // 401 tells the user to reconnect; every other failure schedules a retry 60 seconds
            // out.
            p.edit().putLong(service + "_retry_at", System.currentTimeMillis() + 60_000)
                .putString(service + "_status",
                    e instanceof ApiException && ((ApiException) e).status == 401
                        ? "Reconnect to resume syncing"
                        : "Sync pending; automatic retry scheduled")
                .apply();
          }
        }
      } finally {
        // The guard is released before the follow-up check so the follow-up call can claim it
        // again.
        syncing.remove(p);
        // Run the requested follow-up only if the current account still uses these preferences.
        boolean requestedAgain = p.getBoolean("sync_requested", false);
        if (requestedAgain) {
          boolean requestedNow = p.getBoolean("sync_requested_now", false);
          p.edit().remove("sync_requested").remove("sync_requested_now").apply();
          // The follow-up runs only if the signed-in account still maps to these preferences;
          // otherwise the flag is cleared and dropped.
          if (p == prefs(app)) sync(app, requestedNow);
        }
      }
    });
  }

  /**
   * Queues local items that are completed or at least 90% played (0.89 is skipped) and not
   * deleted. Items already sent, already watched on the provider or already queued are skipped.
   * Only the tmdbId field is used as the id.
   */
  static void queueLocal(SharedPreferences p, String service, JSONArray local) throws JSONException {
    var queue = new JSONObject(p.getString(service + "_queue", "{}"));
    var sent = p.getStringSet(service + "_sent", Collections.emptySet());
    var remote = p.getStringSet(service + "_watched", Collections.emptySet());
    for (int i = 0; i < local.length(); i++) {
      JSONObject item = local.optJSONObject(i);
      if (item == null || item.optBoolean("deleted")) continue;
      if (!item.optBoolean("completed") && !(item.optDouble("progress", 0) >= .9)) continue;
      String mediaType = item.optString("mediaType");
      String id = item.optString("tmdbId");
      int season = item.optInt("season");
      int episode = item.optInt("episode");
      String identity = identity(mediaType, id, season, episode);
      if (sent.contains(identity) || remote.contains(identity) || queue.has(identity)) continue;
      try {
        JSONObject history = history(mediaType, id, season, episode);
        boolean show = mediaType.equals("tv") || mediaType.equals("series");
        // Use the local update time as the watch date when it is known.
        long viewedAt = item.optLong("updatedAt");
        if (viewedAt > 0) {
          var iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
          iso.setTimeZone(TimeZone.getTimeZone("UTC"));
          JSONObject value = history.getJSONArray(show ? "shows" : "movies").getJSONObject(0);
          if (show) value = value.getJSONArray("seasons").getJSONObject(0)
              .getJSONArray("episodes").getJSONObject(0);
          value.put("watched_at", iso.format(new Date(viewedAt)));
        }
        queue.put(identity, history);
      } catch (JSONException ignored) {}
    }
    p.edit().putString(service + "_queue", queue.toString()).commit();
  }

  /** Sends one confirmed library mutation, then updates the local cache immediately. */
  public static void change(Context c, String service, String type, String id,
      String group, String status, ChangeResult result) {
    var p = prefs(c);
    // Taken on the caller's thread; if the stored token has changed by the time the task runs, the
    // change is refused as 401.
    String expectedToken = p.getString(service + "_token", "");
    var app = c.getApplicationContext();
    worker.execute(() -> {
      String error = null;
      try {
        if (expectedToken.isEmpty() || !expectedToken.equals(p.getString(service + "_token", "")))
          throw new ApiException(401);
        JSONObject ids = new JSONObject();
        // Unlike history(), a tmdb id here must be a positive number without a leading zero.
        if (id.matches("[1-9][0-9]*")) ids.put("tmdb", Long.parseLong(id));
        else if (id.matches("tt[0-9]+")) ids.put("imdb", id);
        else throw new IllegalArgumentException("This title cannot be matched to the provider");
        // Any type other than "tv" is sent as a movie.
        String collection = type.equals("tv") ? "shows" : "movies";
        JSONObject item = new JSONObject().put("ids", ids);
        JSONObject body = new JSONObject().put(collection, new JSONArray().put(item));
        String path;
        if (service.equals("trakt")) {
          if (!group.equals("watchlist") && !group.equals("favorites"))
            throw new IllegalArgumentException("Unsupported list");
          // For trakt, status "remove" selects the list's remove endpoint; any other status adds.
          path = "/sync/" + group + (status.equals("remove") ? "/remove" : "");
        } else {
          List<String> allowed = Arrays.asList("plantowatch", "watching", "hold", "completed", "dropped");
          // simkl accepts only these statuses, and movies cannot be "watching" or "hold".
          if (!allowed.contains(status) || (type.equals("movie") &&
              Arrays.asList("watching", "hold").contains(status)))
            throw new IllegalArgumentException("Unsupported status for this title");
          item.put("to", status);
          path = "/sync/add-to-list";
        }
        String access = access(p, service);
        // The token string is read again after access(), because a trakt refresh may have replaced
        // it; the checks below compare against this value.
        String expectedProviderToken = p.getString(service + "_token", "");
        JSONObject response = (JSONObject) request(service, base(service) + path, body, access);
        JSONObject missing = response.optJSONObject("not_found");
        if (missing != null) for (var keys = missing.keys(); keys.hasNext();) {
          var values = missing.optJSONArray(keys.next());
          if (values != null && values.length() > 0)
            throw new IllegalArgumentException("The provider could not match this title");
        }
        if (!expectedProviderToken.equals(p.getString(service + "_token", "")))
          throw new ApiException(401);
        // After the change the watched set and library are pulled at once so the cache shows it
        // without waiting for a sync.
        pull(p, service, true);
        JSONObject library = TrackingLibrary.pull(app, service,
            endpoint -> request(service, base(service) + endpoint, null, access), p);
        synchronized (TrackingAccounts.class) {
          if (!expectedProviderToken.equals(p.getString(service + "_token", "")))
            throw new ApiException(401);
          p.edit().putString(service + "_library", library.toString())
              .putLong(service + "_library_at", System.currentTimeMillis())
              .commit();
          // Same new-episode refresh as in sync, limited to the account whose preferences these
          // still are.
          if (p == prefs(c)) {
            var providerShows = new HashSet<String>();
            for (String identity : p.getStringSet(
                service + "_watched", Collections.emptySet())) {
              String[] fields = identity.split(":");
              if (fields.length == 4 && fields[0].equals("tv")) providerShows.add(fields[1]);
            }
            for (String providerShow : providerShows)
              NewEpisodes.refresh(c, providerShow, ready -> {});
          }
        }
      } catch (IllegalArgumentException e) {
        error = e.getMessage();
      } catch (Exception e) {
        error = "Could not confirm the update. Refresh your connected account and try again.";
      }
      final String finished = error;
      new Handler(Looper.getMainLooper()).post(() -> result.finished(finished));
    });
  }

  /**
   * For each of the tmdb and imdb ids that is present and not the text "null", adds both the exact
   * identity and the title-level one. For tv id 42 season 1 episode 3 this adds "tv:42:1:3" and
   * "tv:42"; for a movie both calls give the same entry.
   */
  private static void add(Set<String> watched, String type, JSONObject ids, int season, int episode) {
    if (ids == null) return;
    for (String id : new String[]{"tmdb", "imdb"}) {
      String value = ids.optString(id);
      if (value.isEmpty() || value.equals("null")) continue;
      watched.add(identity(type, value, season, episode));
      watched.add(identity(type, value, 0, 0));
    }
  }

  /**
   * Rebuilds the service's watched set unless the last pull was under 60 seconds ago and this call
   * is not immediate. trakt rebuilds from scratch each time; simkl keeps an item mirror updated
   * from activity changes.
   */
  private static void pull(SharedPreferences p, String service, boolean immediate) throws Exception {
    long lastSync = p.getLong(service + "_sync_at", 0);
    if (!immediate && System.currentTimeMillis() - lastSync < 60_000) return;
    var remote = new HashSet<String>();
    String access = access(p, service);
    String tokenIdentity = p.getString(service + "_token", "");
    if (service.equals("trakt")) {
      for (String endpoint : new String[]{"movies", "shows"}) {
        JSONArray watched = (JSONArray) request(service, base(service) + "/sync/watched/" + endpoint +
            "?extended=" + (endpoint.equals("shows") ? "full,progress" : "full") + "&limit=25", null, access);
        for (int i = 0; i < watched.length(); i++) {
          JSONObject item = watched.getJSONObject(i);
          JSONObject media = item.optJSONObject(endpoint.equals("movies") ? "movie" : "show");
          if (media == null) continue;
          if (endpoint.equals("movies")) add(remote, "movie", media.optJSONObject("ids"), 0, 0);
          else {
            JSONArray seasons = item.optJSONArray("seasons");
            if (seasons == null) continue;
            for (int s = 0; s < seasons.length(); s++) {
              JSONObject season = seasons.getJSONObject(s);
              JSONArray episodes = season.optJSONArray("episodes");
              if (episodes == null) continue;
              for (int e = 0; e < episodes.length(); e++)
                add(remote, "tv", media.optJSONObject("ids"),
                    season.optInt("number"), episodes.getJSONObject(e).optInt("number"));
            }
          }
        }
      }
      synchronized (TrackingAccounts.class) {
        // The set is written only when the token that fetched it is still the stored one.
        if (!tokenIdentity.equals(p.getString(service + "_token", ""))) return;
        p.edit().putStringSet(service + "_watched", remote)
            .putLong(service + "_sync_at", System.currentTimeMillis()).commit();
      }
      return;
    }
    JSONObject activities = (JSONObject) request(service, base(service) + "/sync/activities", null, access);
    JSONObject previousActivities = new JSONObject(p.getString(service + "_activities", "{}"));
    int schema = p.getInt(service + "_sync_schema", 0);
    // A stored schema other than 2 forces a full rebuild of the item mirror.
    boolean schemaChanged = schema != 2;
    // Unchanged activities and current schema mean nothing on the provider moved, so no lists are
    // fetched.
    if (!schemaChanged && activities.toString().equals(previousActivities.toString())) {
      // Nothing changed on the provider; only record the check time.
      p.edit().putLong(service + "_sync_at", System.currentTimeMillis()).apply();
      return;
    }
    JSONObject records = schemaChanged ? new JSONObject()
        : new JSONObject(p.getString(service + "_items", "{}"));
    // The previous "all" activity value becomes date_from, so only items changed since the last
    // pull are requested; a rebuild or no previous value fetches everything.
    String localChangeToken = previousActivities.optString("all", "");
    for (String type : new String[]{"movies", "shows", "anime"}) {
      String endpoint = base(service) + "/sync/all-items/" + type +
          "?extended=full&episode_watched_at=yes&include_all_episodes=yes";
      if (!schemaChanged && !localChangeToken.isEmpty())
        endpoint += "&date_from=" + Uri.encode(localChangeToken);
      JSONObject response = (JSONObject) request(service, endpoint, null, access);
      SimklHistory.merge(records, type, response.optJSONArray(type));
      String key = type.equals("shows") ? "tv_shows" : type;
      JSONObject currentType = activities.optJSONObject(key);
      JSONObject previousType = previousActivities.optJSONObject(key);
      // A differing removed_from_list value means items were removed, and a delta fetch cannot
      // show removals; during a rebuild this check is skipped because the mirror is new.
      boolean removedChanged = !schemaChanged && currentType != null && !currentType
          .optString("removed_from_list", "").equals(previousType == null ? ""
              : previousType.optString("removed_from_list", ""));
      if (removedChanged) {
        // Removals changed; reconcile the mirror against an ID-only listing.
        JSONObject mirror = (JSONObject) request(service,
            base(service) + "/sync/all-items/" + type + "?extended=simkl_ids_only", null, access);
        SimklHistory.reconcile(records, type, mirror.optJSONArray(type));
      }
    }
    // The watched identities are derived from the whole merged mirror, not only from this pull's
    // changes.
    Set<String> identities = SimklHistory.watched(records);
    synchronized (TrackingAccounts.class) {
      if (!tokenIdentity.equals(p.getString(service + "_token", ""))) return;
      // Mirror, activities, schema and watched set are committed together, so the next activity
      // comparison always matches the mirror it describes.
      p.edit().putString(service + "_items", records.toString())
          .putString(service + "_activities", activities.toString())
          .putInt(service + "_sync_schema", 2)
          .putStringSet(service + "_watched", identities)
          .putLong(service + "_sync_at", System.currentTimeMillis()).commit();
    }
  }

  /**
   * Called on the main thread with null on success or a message to show.
   */
  public interface ChangeResult { void finished(String error); }

  /**
   * Carries the HTTP status of a failed request; 401 is also raised locally when no token is
   * stored or the token changed during an operation.
   */
  public static final class ApiException extends Exception {
    public final int status;
    ApiException(int status) { super("Provider returned " + status); this.status = status; }
  }
}
