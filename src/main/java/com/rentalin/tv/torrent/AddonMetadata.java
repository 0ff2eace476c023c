/*
 * Builds one metadata object for a title by asking each configured addon in turn and folding their
 * answers together, then filling gaps from the tmdb object. An addon is skipped when it doesn't
 * declare meta support for the type and id, or when its meta carries a different id. Before
 * merging, every stream, including those nested under videos, is tagged with the addon id so that
 * streamsFor can later pick out one addon's streams from stored JSON. In every merge, earlier data
 * wins on conflicts.
 */
package com.rentalin.tv.torrent;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddonMetadata {
    public static JSONObject load(List<TorrentPreferences.Addon> addons, String type, String id, JSONObject tmdb) {
        JSONObject merged = new JSONObject();
        for (TorrentPreferences.Addon addon : addons) {
            // On interruption the loop stops, and what was merged so far is still combined with
            // tmdb and returned.
            if (Thread.currentThread().isInterrupted()) break;
            try {
                AddonProtocol.manifest(addon);
                if (!AddonProtocol.supports(addon,"meta",type,id)) continue;
                JSONObject result = AddonProtocol.request(addon,"meta",type,id,null).optJSONObject("meta");
                // A meta with no id is accepted. Any exception, network failures included, just
                // skips that addon.
                if (result == null || !(result.optString("id").isEmpty() || id.equals(result.optString("id")))) continue;
                tagStreams(result, addon.id);
                merged = merge(merged,result);
            } catch (Exception ignored) {
            }
        }
        return merge(merged,tmdb);
    }

    /**
     * Recurses into videos so episode-level streams get the same tag. Tags are written into the
     * addon's JSON in place.
     */
    private static void tagStreams(JSONObject meta, String addonId) throws JSONException {
        JSONArray streams = meta.optJSONArray("streams");
        if (streams != null) for (int index = 0; index < streams.length(); index++) {
            JSONObject stream = streams.optJSONObject(index); if (stream != null) stream.put("_phantomAddonId",addonId);
        }
        JSONArray videos = meta.optJSONArray("videos");
        if (videos != null) for (int index = 0; index < videos.length(); index++) {
            JSONObject video = videos.optJSONObject(index);
            if (video != null) tagStreams(video, addonId);
        }
    }

    /**
     * Untagged streams count as coming from defaultAddonId. Unparsable JSON yields an empty array
     * instead of throwing.
     */
    public static JSONArray streamsFor(String json, String addonId, String defaultAddonId) {
        JSONArray result = new JSONArray();
        try {
            JSONArray streams = new JSONArray(json);
            for (int index = 0; index < streams.length(); index++) {
                JSONObject stream = streams.optJSONObject(index);
                if (stream != null && addonId.equals(stream.optString("_phantomAddonId", defaultAddonId))) result.put(stream);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Secondary is copied first, then each primary value overwrites it unless it is null, JSON
     * null or blank text. For example, primary {name:"", year:2001} over secondary {name:"A"}
     * gives {name:"A", year:2001}. Object pairs merge recursively and array pairs through
     * mergeArray, always with primary first. A JSONException returns the partial result.
     */
    public static JSONObject merge(JSONObject primary, JSONObject secondary) {
        JSONObject result = new JSONObject();
        try {
            if (secondary != null) {
                Iterator<String> keys = secondary.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key,secondary.opt(key));
                }
            }
            if (primary != null) {
                Iterator<String> keys = primary.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = primary.opt(key), old = result.opt(key);
                    if (value == null || value == JSONObject.NULL || value instanceof String && ((String) value).trim().isEmpty()) continue;
                    if (value instanceof JSONObject && old instanceof JSONObject) value = merge((JSONObject) value, (JSONObject) old);
                    else if (value instanceof JSONArray && old instanceof JSONArray) value = mergeArray((JSONArray) value, (JSONArray) old);
                    result.put(key,value);
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Items are keyed so duplicates collapse. Objects with season and episode use "episode:S:E";
     * other objects use id, else url, else their JSON text; non-objects use their text. Primary
     * items come first and win on repeated object keys, while a repeated non-object keeps the
     * first. For example, [{season:1,episode:2,title:"A"}] with
     * [{season:1,episode:2,thumbnail:"t"}] gives one entry with both fields.
     */
    private static JSONArray mergeArray(JSONArray primary, JSONArray secondary) throws JSONException {
        Map<String,Object> values = new LinkedHashMap<>();
        for (JSONArray array : Arrays.asList(primary, secondary)) for (int index = 0; index < array.length(); index++) {
            Object item = array.opt(index);
            if (item == null || item == JSONObject.NULL) continue;
            String key = item.toString(); boolean object = item instanceof JSONObject;
            if (object) { JSONObject value = (JSONObject) item; key = value.has("season") && value.has("episode")
                    ? "episode:"+value.optInt("season")+":"+value.optInt("episode") : value.optString("id", value.optString("url", key)); }
            Object old = values.get(key);
            if (old instanceof JSONObject && object) values.put(key,merge((JSONObject) old,(JSONObject) item));
            else if (old == null) values.put(key,item);
        }
        JSONArray out = new JSONArray(); for (Object value : values.values()) out.put(value); return out;
    }
}
