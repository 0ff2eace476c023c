/*
 * Checks addon manifest URLs, fetches JSON over HTTP with limits on redirects, size and time, and
 * turns an addon's stream reply into magnet-link sources. `normalize` fixes the URL's form, and
 * every public entry point calls it before any request. `manifestDetails` and `validate` read the
 * manifest through `read`. `streams` derives the stream endpoint from the manifest path, reads it
 * and hands the JSON to `parseStreams`, which filters, deduplicates and caps the entries. No state
 * is shared between calls; `read` calls itself once per redirect hop.
 */
package com.rentalin.tv.torrent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates Stremio addon URLs and normalizes direct stream lookup. */
public final class AddonRepository {
  /** Converts Stremio's installation protocol and rejects any non-HTTPS URL. */
  public static String normalize(String addonUrl) throws IOException {
  String value = addonUrl.trim();
  if (value.startsWith("stremio://")) value = "https://" + value.substring(10);
    try {
    URI uri = new URI(value);
    // Rejecting a query and a fragment ensures the string ends exactly in "/manifest.json", which
    // `streams` relies on when it cuts that suffix off.
    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
        uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null ||
        !uri.getPath().endsWith("/manifest.json")) throw new IOException("Use an HTTPS addon URL ending in /manifest.json.");
    return value;
    } catch (URISyntaxException e) { throw new IOException("Invalid addon URL."); }
  }

  public static String validate(String addonUrl) throws IOException {
    return manifestDetails(addonUrl).optString("name", "Addon");
  }

  /** Reads and validates a manifest while preserving its display identity and capabilities. */
  public static JSONObject manifestDetails(String addonUrl) throws IOException {
    JSONObject manifest = read(normalize(addonUrl));
    // `optString` yields "" for a missing id, so a manifest passes only with a non-empty id and a
    // resources array.
    if (manifest.optString("id").isEmpty() || manifest.optJSONArray("resources") == null) throw new IOException("This URL did not return an addon manifest.");
    JSONObject behaviorHints = manifest.optJSONObject("behaviorHints");
    if (behaviorHints != null && behaviorHints.optBoolean("configurationRequired")) throw new IOException("Configure this addon on its website, then paste the configured installation link.");
    return manifest;
  }

  private static boolean supportsStreams(JSONObject manifest) {
    JSONArray resources = manifest.optJSONArray("resources");
    if (resources == null) return false;
    for (int index = 0; index < resources.length(); index++) {
      Object resource = resources.opt(index);
      // Resources may be listed as plain strings or as objects with a name field; either form
      // counts.
      if ("stream".equals(resource) || resource instanceof JSONObject && "stream".equals(((JSONObject) resource).optString("name"))) return true;
    }
    return false;
  }

  public static List<Source> streams(String addonUrl, String type, String imdbId, String season, String episode) throws IOException {
    String manifestUrl = normalize(addonUrl);
    // The id must be "tt" followed by digits, with no prefix or episode suffix.
    if (imdbId == null || !imdbId.matches("tt[0-9]+")) throw new IOException("This title has no IMDb ID for addon lookup.");
    boolean series = "tv".equals(type) || "series".equals(type);
    String id = imdbId;
    if (series) {
      try {
        // A null or non-numeric season or episode throws here and is reported as the same
        // missing-episode error. Season 0 is accepted, but the episode must be at least 1.
        int parsedSeason = Integer.parseInt(season), parsedEpisode = Integer.parseInt(episode);
        if (parsedSeason < 0 || parsedEpisode < 1) throw new NumberFormatException();
        // For example, "tt123" with season "2" and episode "5" gives "tt123:2:5".
        id = imdbId + ":" + parsedSeason + ":" + parsedEpisode;
      } catch (Exception ignored) { throw new IOException("An episode number is required for addon lookup."); }
    }
    // Keeps the trailing slash so the stream path can be appended directly.
    String base = manifestUrl.substring(0, manifestUrl.length() - "manifest.json".length());
    JSONObject response = read(base + "stream/" + (series ? "series" : "movie") + "/" + id + ".json");
    String host = URI.create(manifestUrl).getHost();
    // Default trackers are turned on only when the manifest host matches this one literal host,
    // compared without case.
    return parseStreams(response, "torrentio.strem.fun".equalsIgnoreCase(host));
  }

  static List<Source> parseStreams(JSONObject response) throws IOException {
    return parseStreams(response, false);
  }

  static List<Source> parseStreams(JSONObject response, boolean addDefaultTrackers) throws IOException {
    JSONArray streams = response.optJSONArray("streams");
    if (streams == null) throw new IOException("The addon returned no stream list.");
    List<Source> sources = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    // Only accepted entries count toward the limit of 40, so skipped entries do not shorten the
    // list.
    for (int index = 0; index < streams.length() && sources.size() < 40; index++) {
      JSONObject stream = streams.optJSONObject(index);
      if (stream == null) continue;
      String hash = stream.optString("infoHash", "");
      // The info hash must be exactly 40 hex digits, in either case.
      if (!hash.matches("(?i)[0-9a-f]{40}")) continue;
      StringBuilder magnet = new StringBuilder("magnet:?xt=urn:btih:").append(hash);
      if (stream.has("fileIdx") && !stream.isNull("fileIdx")) {
        // A fileIdx that is negative or not numeric comes back as -1 and drops the stream. A
        // fileIdx that is absent or null adds no file hint.
        int fileIndex = stream.optInt("fileIdx", -1);
        if (fileIndex < 0) continue;
        magnet.append("&x.file=").append(fileIndex);
      }
      // The key is the lowercased magnet before any trackers are added. The same hash with a
      // different tracker list is dropped and the first entry wins, while a different file index
      // counts as a new source.
      if (!seen.add(magnet.toString().toLowerCase(Locale.ROOT))) continue;
      JSONArray trackers = stream.optJSONArray("sources");
      // Only the first 20 entries are inspected. Only "tracker:" entries whose URL is udp, http or
      // https become tr parameters.
      if (trackers != null) for (int tracker = 0; tracker < Math.min(20, trackers.length()); tracker++) {
        String source = trackers.optString(tracker);
        if (source.startsWith("tracker:")) {
          String trackerUrl = source.substring(8);
          if (trackerUrl.startsWith("udp://") || trackerUrl.startsWith("https://") || trackerUrl.startsWith("http://")) magnet.append("&tr=").append(TorrentSpec.encode(trackerUrl));
        }
      }
      // Defaults apply only when the sources array is absent, not when it is empty or holds no
      // usable trackers.
      if (addDefaultTrackers && trackers == null)
        for (String tracker : TorrentTrackers.DEFAULTS) magnet.append("&tr=").append(TorrentSpec.encode(tracker));
      String title = stream.optString("name", "Addon").replace('\n', ' ');
      // Details fall back to the title field, then to fixed text.
      String details = stream.optString("description", stream.optString("title", "Direct peer-to-peer playback"));
      JSONObject behaviorHints = stream.optJSONObject("behaviorHints");
      // Seeders fall back to "seeds", and to -1 when both are missing. The video size is -1
      // without behavior hints.
      TorrentSourceMetadata metadata = new TorrentSourceMetadata(
          details,
          stream.optLong("seeders", stream.optLong("seeds", -1)),
          behaviorHints == null ? -1 : behaviorHints.optLong("videoSize", -1));
      // The title and details are cut to 100 and 500 characters, while the metadata summary is
      // built from the full details.
      Source source = new Source(truncate(title, 100), magnet.toString(),
          truncate(details, 500), metadata.summary());
      source.data = stream;
      sources.add(source);
    }
    return sources;
  }

  private static String truncate(String value, int maximum) {
    return value.length() > maximum ? value.substring(0, maximum) : value;
  }

  public static final class Source {
    public final String title, magnet, details, summary;
    /**
     * `parseStreams` leaves these mutable fields at their defaults.
     */
    public String addonId = "", addonName = "Addon";
    public JSONObject data = new JSONObject();
    Source(String title, String magnet, String details, String summary) {
      this.title = title; this.magnet = magnet; this.details = details; this.summary = summary;
    }
  }

  public static JSONObject read(String url) throws IOException { return read(url, 0); }

  private static JSONObject read(String url, int redirectCount) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      // Redirects are followed by hand so each target's scheme and user info can be checked before
      // the next request.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "RentaLin/1.7");
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP ||
          status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
        String location = connection.getHeaderField("Location");
        // The count starts at 0, so at most five redirects are followed; the sixth fails, as does
        // a redirect without Location.
        if (location == null || redirectCount >= 5) throw new IOException("The addon returned too many redirects.");
        // A relative Location is resolved against the current URL.
        URL target = new URL(new URL(url), location);
        String targetScheme = target.getProtocol();
        if (!(targetScheme.equals("https") || targetScheme.equals("http")) || target.getUserInfo() != null ||
            url.startsWith("https:") && !targetScheme.equals("https")) throw new IOException("The addon returned an unsupported redirect.");
        return read(target.toString(), redirectCount + 1);
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Addon request failed (HTTP " + connection.getResponseCode() + "). Check the manifest URL.");
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[8192];
        // This 15-second deadline covers reading the whole body, on top of the 10-second timeout
        // for each read.
        long deadline = System.nanoTime() + 15_000_000_000L;
        for (int read; (read = input.read(chunk)) != -1;) {
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          // The size is checked before writing, so a chunk that would pass 2 MiB fails the request
          // rather than being truncated.
          if (System.nanoTime() > deadline || output.size() + read > 2 * 1024 * 1024) throw new IOException("Addon response exceeded the size or time limit.");
          output.write(chunk, 0, read);
        }
        // The body must decode as a JSON object; a top-level array also raises `JSONException` and
        // is reported as invalid JSON.
        return new JSONObject(output.toString("UTF-8"));
      } catch (JSONException e) { throw new IOException("The addon returned invalid JSON."); }
    } finally { connection.disconnect(); }
  }
}
