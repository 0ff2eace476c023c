/*
 * Speaks an addon HTTP protocol whose resources sit beside a manifest.json URL. It loads
 * manifests, checks which resources, types and id prefixes an addon declares, builds
 * resource/type/id(/extra).json request URLs, and turns stream responses into tagged Source
 * entries. supports reads only addon.info, so streams and AddonMetadata call manifest first. parse
 * combines AddonRepository.parseStreams with its own handling of direct-link streams, then
 * prefixes titles with the addon name. The remaining helpers map media types, build series video
 * ids, list catalog extras and label capabilities.
 */
package com.rentalin.tv.torrent;

import android.os.Bundle;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddonProtocol {
    public static JSONObject manifest(TorrentPreferences.Addon addon) throws IOException {
        // Info without a resources array counts as not loaded, so it is fetched again on each call
        // and the result replaces addon.info.
        if (addon.info.optJSONArray("resources") == null) addon.info = AddonRepository.manifestDetails(addon.manifest);
        return addon.info;
    }

    public static boolean supports(TorrentPreferences.Addon addon, String resource, String type, String id) {
        JSONObject manifest = addon.info; JSONArray resources = manifest.optJSONArray("resources");
        // Without a resources list, only stream is assumed supported.
        if (resources == null) return "stream".equals(resource);
        for (int index = 0; index < resources.length(); index++) {
            // String entries take types and idPrefixes from the manifest root. Object entries use
            // their own lists, falling back to the root types but not to the root idPrefixes.
            Object value = resources.opt(index); JSONObject details = value instanceof JSONObject ? (JSONObject) value : manifest;
            if (!resource.equals(value instanceof String ? (String) value : details.optString("name"))) continue;
            if (type == null || "catalog".equals(resource) || "addon_catalog".equals(resource)) return true;
            JSONArray types = details.optJSONArray("types"), prefixes = details.optJSONArray("idPrefixes");
            if (types == null && value instanceof JSONObject) types = manifest.optJSONArray("types");
            // A missing types or idPrefixes list adds no restriction. For example, idPrefixes
            // ["tt"] accepts "tt1:1:2", but a null id never matches a present list.
            if ((types == null || contains(types,type,false)) && (prefixes == null || contains(prefixes,id,true))) return true;
        }
        return false;
    }

    private static boolean contains(JSONArray values, String value, boolean prefix) {
        if (value == null) return false;
        for (int index = 0; index < values.length(); index++) {
            String item = values.optString(index);
            // In prefix mode an empty item matches any value.
            if (prefix ? value.startsWith(item) : value.equals(item)) return true;
        }
        return false;
    }

    public static String part(String value) {
        // URLEncoder turns spaces into plus signs, so they are rewritten for use in a path: "a b"
        // becomes "a%20b".
        try { return URLEncoder.encode(value,"UTF-8").replace("+","%20"); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    public static JSONObject request(TorrentPreferences.Addon addon, String resource, String type, String id,
                              Map<String,String> extra) throws IOException {
        // Strips the trailing "manifest.json" from the addon URL
        String manifest = AddonRepository.normalize(addon.manifest), url =
                manifest.substring(0,manifest.length()-13)+resource+"/"+part(type)+"/"+part(id);
        if (extra != null && !extra.isEmpty()) {
            List<String> values = new ArrayList<>();
            for (Map.Entry<String,String> value : extra.entrySet()) values.add(part(value.getKey())+"="+part(value.getValue()));
            // Extras become one extra path segment of key=value pairs joined by &, in the map's
            // iteration order.
            url += "/" + String.join("&", values);
        }
        return AddonRepository.read(url+".json");
    }

    public static JSONObject subtitles(TorrentPreferences.Addon addon, String type, String id,
                                Map<String,String> extra) throws IOException {
        // Without extras there is nothing to fall back from, so one plain request is made.
        if (extra == null || extra.isEmpty()) return request(addon,"subtitles",type,id,null);
        try {
            JSONObject result = request(addon,"subtitles",type,id,extra); JSONArray items = result.optJSONArray("subtitles");
            // The filtered answer is kept only if it has at least one subtitle. Otherwise, or
            // after an ordinary IO error, the plain request follows.
            if (items != null && items.length() > 0) return result;
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            String message = e.getMessage();
            // Interruption and HTTP 401, 403 or 429 failures are rethrown, so a refused or
            // rate-limited addon isn't queried a second time.
            if (message != null && (message.contains("HTTP 401") || message.contains("HTTP 403") ||
                    message.contains("HTTP 429"))) throw e;
        }
        return request(addon,"subtitles",type,id,null);
    }

    public static List<AddonRepository.Source> streams(TorrentPreferences.Addon addon, String type, String videoId)
            throws IOException {
        manifest(addon); if (!supports(addon,"stream",type,videoId)) return Collections.emptyList();
        return parse(addon,request(addon,"stream",type,videoId,null));
    }

    public static List<AddonRepository.Source> parse(TorrentPreferences.Addon addon, JSONObject body)
            throws IOException {
        String host = URI.create(addon.manifest).getHost();
        boolean torrentio = "torrentio.strem.fun".equalsIgnoreCase(host);
        List<AddonRepository.Source> results = AddonRepository.parseStreams(body,torrentio); JSONArray streams =
                body.optJSONArray("streams");
        // Adds direct-link streams, stopping once 80 results exist; entries with an infoHash are
        // skipped here.
        if (streams != null) for (int index = 0; index < streams.length() && results.size() < 80; index++) {
            JSONObject stream = streams.optJSONObject(index);
            if (stream == null || !stream.optString("infoHash").isEmpty()) continue;
                String url = stream.optString("url"), external = stream.optString("externalUrl");
                if (url.isEmpty() && !external.isEmpty()) url = external;
                // The order of preference is url, then externalUrl, then a watch URL built from
                // ytId, which is also stored back into the stream as externalUrl.
                if (url.isEmpty() && !stream.optString("ytId").isEmpty()) {
                    url = "https://www.youtube.com/watch?v=" + part(stream.optString("ytId"));
                    try { stream.put("externalUrl", url); } catch (JSONException ignored) { }
                }
                // Only http or https URLs with a host and no user info become sources.
                if (!http(url)) continue;
                AddonRepository.Source source = new AddonRepository.Source(stream.optString("name",addon.name),url,
                        stream.optString("description",stream.optString("title","")),"");
                source.data = stream; results.add(source);
        }
        List<AddonRepository.Source> output = new ArrayList<>();
        for (AddonRepository.Source source : results) {
            // Empty or generic titles become the addon name. Any other title gets the name as a
            // prefix unless it already starts with it, ignoring case, so addon "Foo" with title
            // "1080p" gives "Foo · 1080p".
            String title = source.title.replace('\n',' ').trim();
            if (title.isEmpty() || title.equalsIgnoreCase("Torrent") || title.equals("Addon")) title = addon.name;
            else if (!title.toLowerCase(Locale.ROOT).startsWith(addon.name.toLowerCase(Locale.ROOT)))
                title = addon.name + " · " + title;
            AddonRepository.Source tagged = new AddonRepository.Source(title,source.magnet,source.details,source.summary);
            tagged.addonId = addon.id; tagged.addonName = addon.name; tagged.data = source.data; output.add(tagged);
        }
        return output;
    }

    public static boolean http(String url) {
        // Any parse failure, including a null or malformed URL, returns false.
        try { URI value = URI.create(url); return ("https".equalsIgnoreCase(value.getScheme())
                || "http".equalsIgnoreCase(value.getScheme())) && value.getHost()!=null && value.getUserInfo()==null; }
        catch (Exception ignored) { return false; }
    }

    public static String type(String value) { return "tv".equals(value) ? "series" : value; }

    public static String contentType(Bundle extras) {
        // An explicit addonContentType wins; otherwise mediaType, defaulting to movie, is mapped
        // through type.
        return extras.getString("addonContentType", type(extras.getString("mediaType","movie")));
    }

    public static String videoId(String id, String type, String season, String episode) {
        if (id == null || id.trim().isEmpty()) return "";
        if (!"series".equals(type(type))) return id;
        // For example, tt1 with season "02" and episode "5" gives tt1:2:5. A non-numeric season or
        // episode yields an empty string.
        try { return id+":"+Integer.parseInt(season)+":"+Integer.parseInt(episode); }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Returns the catalog's extra array as it is when present. Otherwise it builds one from the
     * extraSupported names, marking isRequired from extraRequired and attaching genres as options
     * for genre.
     */
    public static JSONArray catalogExtras(JSONObject catalog) {
        JSONArray extras = catalog.optJSONArray("extra");
        if (extras != null) return extras;
        extras = new JSONArray();
        JSONArray names = catalog.optJSONArray("extraSupported"), required = catalog.optJSONArray("extraRequired");
        if (names != null) for (int index = 0; index < names.length(); index++) {
            try {
                String name = names.optString(index);
                JSONObject value = new JSONObject().put("name",name).put("isRequired",
                        required != null && contains(required,name,false));
                if (name.equals("genre") && catalog.optJSONArray("genres") != null) value.put("options",catalog.optJSONArray("genres"));
                extras.put(value);
            } catch (JSONException ignored) { }
        }
        return extras;
    }

    /**
     * Labels follow resource order, unknown names are ignored and duplicates stay. A missing
     * resources array reads as Streams, matching supports.
     */
    public static String capabilities(TorrentPreferences.Addon addon) {
        JSONArray resources = addon.info.optJSONArray("resources");
        if (resources == null) return "Streams";
        List<String> labels = new ArrayList<>();
        for (int index = 0; index < resources.length(); index++) {
            Object value = resources.opt(index);
            switch (value instanceof JSONObject ? ((JSONObject) value).optString("name") : String.valueOf(value)) {
                case "catalog": labels.add("Catalogs"); break;
                case "addon_catalog": labels.add("Addon catalogs"); break;
                case "meta": labels.add("Metadata"); break;
                case "subtitles": labels.add("Subtitles"); break;
                case "stream": labels.add("Streams"); break;
            }
        }
        return String.join(" · ",labels);
    }
}
