/*
 * Fetches intro-skip windows for a given episode from a remote API, checks them, and decides
 * whether a playback position falls inside one. `imdbId` reduces ids to the bare series id, and
 * `seriesId` falls back to fields of provider JSON when needed. `load` builds a cache key from
 * that id, queries over HTTP and keeps valid windows in a process-wide cache of 64 entries.
 * `active` takes the resulting two-element array.
 */
package com.rentalin.tv.torrent;

import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/** Loads episode-specific intro skip timestamps from the remote intro API. */
public final class IntroDb {
  /**
   * Connect and read each wait up to 5 seconds, and the whole call is capped at 7.
   */
  private static final OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(5, TimeUnit.SECONDS)
      .readTimeout(5, TimeUnit.SECONDS)
      .callTimeout(7, TimeUnit.SECONDS)
      .build();
  /**
   * Null results are never stored, so failed or empty lookups are requested again on the next
   * call.
   */
  private static final LruCache<String, long[]> cache = new LruCache<>(64);

  /** Retries transient failures once and caches successful episode lookups in memory. */
  public static long[] load(String imdbId, int season, int episode) {
    String id = imdbId(imdbId);
    if (id.isEmpty() || season < 1 || episode < 1) return null;
    String key = id + ":" + season + ":" + episode;
    long[] cached = cache.get(key);
    if (cached != null) return cached;
    HttpUrl url = HttpUrl.parse("https://api.streamapp.example/v1/introdb/intro").newBuilder()
        .addQueryParameter("imdb_id", id)
        .addQueryParameter("season", String.valueOf(season))
        .addQueryParameter("episode", String.valueOf(episode)).build();
    // A success returns at once. A 5xx status or an `IOException` on the first attempt retries,
    // unless the thread is interrupted, and any other exception returns null.
    for (int attempt = 0; attempt < 2; attempt++) {
      try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
        if (response.isSuccessful() && response.body() != null) {
          long[] range = parse(new JSONObject(response.body().string()));
          if (range != null) cache.put(key, range);
          // A successful reply with an invalid window returns null without a retry.
          return range;
        }
        Log.i("PhantomIntroDB", "Episode lookup HTTP " + response.code());
        // Only server errors on the first attempt are retried.
        if (response.code() < 500 || attempt > 0) return null;
      } catch (IOException ignored) {
        if (Thread.currentThread().isInterrupted()) return null;
        Log.i("PhantomIntroDB", "Episode lookup temporarily unavailable");
      } catch (Exception ignored) { return null; }
    }
    return null;
  }

  /** Accepts a plain IMDb ID or an episode key, but returns only the series ID. */
  public static String imdbId(String value) {
    if (value == null) return "";
    Matcher match = Pattern
        .compile("^(?:imdb:)?(tt[0-9]{7,10})(?::[0-9]+:[0-9]+)?$")
        .matcher(value.trim());
    // "imdb:tt1234567:1:2" yields "tt1234567"; the id needs 7 to 10 digits.
    return match.matches() ? match.group(1) : "";
  }

  public static String seriesId(String candidate, String providerJson) {
    String id = imdbId(candidate);
    if (!id.isEmpty()) return id;
    try {
      JSONObject data = new JSONObject(providerJson);
      // Fields are tried in this order and the first valid id wins; JSON that cannot be parsed
      // yields "".
      for (String field : new String[] {"imdb_id", "imdbId", "imdb", "id"}) {
        String providerId = imdbId(data.optString(field));
        if (!providerId.isEmpty()) return providerId;
      }
    } catch (Exception ignored) {}
    return "";
  }

  public static long[] parse(JSONObject data) {
    long start = data.optLong("start_ms", -1), end = data.optLong("end_ms", -1);
    // The window must start at or after 0, be non-empty and last at most 600,000 ms; start 30000
    // with end 90000 passes.
    if (start < 0 || end <= start || end - start > 600_000) return null;
    return new long[] {start, end};
  }

  /** Checks a skip window against both lower and optional upper playback bounds. */
  public static boolean active(long[] range, long position, long duration) {
    if (range == null || range.length != 2 || range[0] < 0 || range[1] <= range[0])
      return false;
    // A duration of 0 or less counts as unknown. A known duration shorter than the window's end
    // disables the window entirely.
    if (duration > 0 && duration < range[1]) return false;
    // The interval is half-open, so at position == end the window is already inactive.
    return position >= range[0] && position < range[1];
  }
}
