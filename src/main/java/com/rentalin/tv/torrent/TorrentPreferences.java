package com.rentalin.tv.torrent;

import android.content.Context;

import com.rentalin.tv.data.LocalLibraryStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the saved addon configurations, a JSON array string from LocalLibraryStore, into Addon
 * records. Each record's id is derived from its manifest URL, so the same manifest yields the same
 * id on every run.
 */
public final class TorrentPreferences {

    public static final String DEFAULT_MANIFEST =
            "https://torrentio.strem.fun/manifest.json";

    /**
     * Name-based UUID (version 3, MD5) of the UTF-8 bytes, so equal manifests give equal ids; a
     * null manifest throws NullPointerException.
     */
    public static String stableId(String manifest) {
        return UUID.nameUUIDFromBytes(manifest.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static List<Addon> addons(Context context) {
        List<Addon> result = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(
                    new LocalLibraryStore(context).addonConfigurations());
            for (int i = 0; i < saved.length(); i++) {
                JSONObject entry = saved.getJSONObject(i);
                String manifest = entry.optString("manifest");
                // Entries without a manifest are skipped because the id depends on it; two entries
                // with the same manifest give two Addons with the same id.
                if (manifest.isEmpty()) continue;
                Addon addon = new Addon(
                        stableId(manifest),
                        manifest,
                        entry.optString("name", "Addon"),
                        entry.optString("version"),
                        entry.optString("description"));
                if (entry.optJSONObject("info") != null) {
                    addon.info = entry.optJSONObject("info");
                }
                result.add(addon);
            }
        } catch (JSONException ignored) {}
        // A JSONException stops parsing, and the entries added before it are still returned,
        // possibly none.
        return result;
    }

    public static final class Addon {
        public final String id;
        public final String manifest;
        public final String name;
        public final String version;
        public final String description;
        /**
         * Stays an empty object unless the saved entry holds an "info" object.
         */
        public JSONObject info = new JSONObject();

        public Addon(String id, String manifest, String name, String version, String description) {
            this.id = id;
            this.manifest = manifest;
            this.name = name;
            this.version = version;
            this.description = description;
        }
    }
}
