// Stand-in for Stremio add-on servers at https://addon.example/<name>/manifest.json: each add-on of
// stubs/data/addons.json answers its manifest and the resources it declares (catalog with search/genre/skip,
// meta, stream, subtitles, addon_catalog), each answer computed from that data and the request path.
package com.rentalin.tv.stubs;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every lookup calls StandIns.data and parses addons.json afresh, so answers follow the data as it
 * stands when the request arrives, and an answer's objects can be edited without touching later
 * requests.
 */
final class AddonHost implements Function<RecordedRequest, MockResponse> {
    /** The add-on named by the first path part, or null. */
    static JSONObject addon(String name) throws JSONException {
        // An unknown name gives null, while a data file without an "addons" object throws
        // JSONException, which apply turns into IllegalStateException.
        return new JSONObject(StandIns.data("addons.json")).getJSONObject("addons").optJSONObject(name);
    }

    /**
     * Malformed data fails the request with an unchecked exception instead of being answered with
     * a status code.
     */
    @Override public MockResponse apply(RecordedRequest request) {
        try { return answer(request); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    private static MockResponse answer(RecordedRequest request) throws JSONException {
        // The query string is dropped first, so the .json suffix and path parts are judged on the
        // path alone.
        String path = request.getPath().replaceAll("\\?.*$", "");
        // Only GET is served: any other method, or a path not ending in .json, gets 405 before the
        // add-on is looked up.
        if (!"GET".equals(request.getMethod()) || !path.endsWith(".json")) return status(405);
        // /<name>/manifest.json or /<name>/<resource>/<type>/<id>[/<k=v&k=v>].json, parts still encoded.
        String[] parts = path.substring(1, path.length() - 5).split("/");
        // For /cinema/catalog/movie/top/skip=100.json the split gives five parts: cinema, catalog,
        // movie, top and skip=100. Only the first part names the add-on, and an unknown name is
        // 404.
        JSONObject addon = addon(decode(parts[0]));
        if (addon == null) return status(404);
        JSONObject manifest = addon.getJSONObject("manifest");
        // The manifest is served only for exactly two parts whose second is "manifest".
        if (parts.length == 2 && "manifest".equals(parts[1])) return StandIns.json(manifest);
        // Three parts, or six or more, match no resource form and are 404.
        if (parts.length != 4 && parts.length != 5) return status(404);
        String resource = decode(parts[1]), type = decode(parts[2]), id = decode(parts[3]);
        Map<String, String> extra = new LinkedHashMap<>();
        // Pairs are split on & and = before decoding, so an encoded %26 or %3D inside a value
        // stays literal. A pair with no = or an empty key is dropped, and a repeated key keeps its
        // last value.
        if (parts.length == 5) for (String pair : parts[4].split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) extra.put(decode(pair.substring(0, at)), decode(pair.substring(at + 1)));
        }
        // A resource the manifest does not declare is 404 even when the data holds entries for it.
        if (!declares(manifest, resource)) return status(404);
        switch (resource) {
            case "catalog": return catalog(addon, type, id, extra);
            case "meta": {
                // Both id and type must match. The whole meta is returned, videos and streams
                // included, unlike catalog previews.
                JSONObject meta = find(addon.optJSONArray("metas"), type, id);
                return meta == null ? status(404) : StandIns.json(new JSONObject().put("meta", meta));
            }
            case "stream": {
                // The type is not checked here. A missing streams object, or no entry for the id,
                // still answers 200 with an empty list.
                JSONArray streams = addon.optJSONObject("streams") == null ? null : addon.getJSONObject("streams").optJSONArray(id);
                return StandIns.json(new JSONObject().put("streams", streams == null ? new JSONArray() : streams));
            }
            case "subtitles": return subtitles(addon, id, extra);
            case "addon_catalog": {
                // The type and id must match an entry of the manifest's addonCatalogs, and the id
                // then selects the directory kind.
                if (!listed(manifest.optJSONArray("addonCatalogs"), type, id)) return status(404);
                return StandIns.json(new JSONObject().put("addons", AddonDirectoryHost.addons(id)));
            }
            default: return status(404);
        }
    }

    /** Metas of the catalog's type, filtered by genre and search (name, case-insensitive), one page from skip. */
    private static MockResponse catalog(JSONObject addon, String type, String id, Map<String, String> extra) throws JSONException {
        JSONArray catalogs = addon.getJSONObject("manifest").optJSONArray("catalogs");
        // This check also returns 404 when the manifest has no catalogs, so the loop below never
        // sees a null array.
        if (!listed(catalogs, type, id)) return status(404);
        for (int index = 0; index < catalogs.length(); index++) {
            JSONObject catalog = catalogs.getJSONObject(index);
            // Required extras are checked on every catalog entry with this id and type. One that
            // is missing from the request gives 400.
            if (!id.equals(catalog.optString("id")) || !type.equals(catalog.optString("type"))) continue;
            JSONArray fields = catalog.optJSONArray("extra");
            if (fields != null) for (int field = 0; field < fields.length(); field++) {
                JSONObject value = fields.getJSONObject(field);
                if (value.optBoolean("isRequired") && !extra.containsKey(value.optString("name"))) return status(400);
            }
        }
        String genre = extra.get("genre"), search = extra.get("search");
        int skip;
        // A skip that is not an integer is 400. A negative skip is treated as 0 by the bounds
        // below.
        try { skip = Integer.parseInt(extra.getOrDefault("skip", "0")); } catch (NumberFormatException error) { return status(400); }
        // The page size comes from the top-level pageSize of addons.json and defaults to 100.
        int size = new JSONObject(StandIns.data("addons.json")).optInt("pageSize", 100);
        List<JSONObject> matches = new ArrayList<>();
        JSONArray metas = addon.optJSONArray("metas");
        if (metas != null) for (int index = 0; index < metas.length(); index++) {
            JSONObject meta = metas.getJSONObject(index);
            if (!type.equals(meta.optString("type"))) continue;
            // Genre must equal one of the meta's genres, ignoring case. Search is trimmed and
            // lowercased and must appear inside the name, so a blank search matches every name.
            if (genre != null && !contains(meta.optJSONArray("genres"), genre)) continue;
            if (search != null && !meta.optString("name").toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT))) continue;
            matches.add(meta);
        }
        JSONArray page = new JSONArray();
        // With 250 matches, a page size of 100 and a skip of 200, indexes 200 to 249 give 50
        // previews. A skip of 300 gives an empty page.
        for (int index = Math.max(0, skip); index < Math.min(matches.size(), Math.max(0, skip) + size); index++) {
            // Catalog entries are previews: no episode list, no inline streams.
            JSONObject preview = new JSONObject(matches.get(index).toString());
            preview.remove("videos");
            preview.remove("streams");
            page.put(preview);
        }
        return StandIns.json(new JSONObject().put("metas", page));
    }

    /** The video's subtitles; with a videoHash extra only the entries made for that hash. */
    private static MockResponse subtitles(JSONObject addon, String id, Map<String, String> extra) throws JSONException {
        JSONObject all = addon.optJSONObject("subtitles");
        // The type is not used. No subtitles object, or no entry for the id, answers 200 with an
        // empty list.
        JSONArray items = all == null ? null : all.optJSONArray(id), result = new JSONArray();
        String hash = extra.get("videoHash");
        if (items != null) for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            // The hash must equal the entry's videoHash exactly, so when a hash is given, entries
            // without one (optString gives "") are left out.
            if (hash == null || hash.equals(item.optString("videoHash"))) result.put(item);
        }
        return StandIns.json(new JSONObject().put("subtitles", result));
    }

    private static boolean declares(JSONObject manifest, String resource) throws JSONException {
        JSONArray resources = manifest.optJSONArray("resources");
        if (resources != null) for (int index = 0; index < resources.length(); index++) {
            Object value = resources.get(index);
            // A resources entry may be a plain name or an object with a name field, and the two
            // forms can be mixed.
            String name = value instanceof JSONObject ? ((JSONObject) value).optString("name") : String.valueOf(value);
            if (resource.equals(name)) return true;
        }
        return false;
    }

    private static boolean listed(JSONArray catalogs, String type, String id) throws JSONException {
        return find(catalogs, type, id) != null;
    }

    /**
     * Returns the first item whose id and type both match, or null for a null array or no match.
     */
    private static JSONObject find(JSONArray items, String type, String id) throws JSONException {
        if (items != null) for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (id.equals(item.optString("id")) && type.equals(item.optString("type"))) return item;
        }
        return null;
    }

    private static boolean contains(JSONArray values, String value) {
        if (values != null) for (int index = 0; index < values.length(); index++) {
            // Each value is compared whole, ignoring case, and non-string entries go through
            // optString.
            if (value.equalsIgnoreCase(values.optString(index))) return true;
        }
        return false;
    }

    static String decode(String part) {
        // URLDecoder would turn "+" into a space, so "+" is escaped to %2B first and "a+b" decodes
        // to "a+b". Its checked encoding exception is wrapped as unchecked.
        try { return URLDecoder.decode(part.replace("+", "%2B"), "UTF-8"); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    private static MockResponse status(int code) {
        // Status-only answers carry no body.
        return new MockResponse().setResponseCode(code);
    }
}
