/*
 * Manages four fixed recommendation shelves: their display order, which ones are hidden, and the
 * rows built from cached recommendations. `order` merges the saved order with `DEFAULT`, and
 * `moveUp` and `toggle` write changes back to the account preferences. `rows` reads the
 * per-service recommendation JSON cached by `TrackingRecommendations`. It filters that JSON again
 * against the current excluded set, so newly watched titles vanish before the next refresh.
 */
package com.rentalin.tv.torrent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackingShelves {
    /**
     * Each id has the form service:recommendations:type; `title` and `rows` read parts 0 and 2.
     */
    public static final List<String> DEFAULT = Arrays.asList(
            "trakt:recommendations:movie", "trakt:recommendations:tv",
            "simkl:recommendations:movie", "simkl:recommendations:tv");

    /**
     * Unknown and duplicate saved ids are dropped, and missing defaults are appended in default
     * order, so the four ids always come back. For example, saved ["simkl:recommendations:tv","x"]
     * gives simkl tv first, then the other three.
     */
    public static List<String> order(Context context) {
        List<String> result = new ArrayList<>();
        JSONArray saved = TrackingLibrary.array(TrackingAccounts.prefs(context).getString("shelf_order", "[]"));
        for (int i = 0; i < saved.length(); i++) {
            String id = saved.optString(i);
            if (DEFAULT.contains(id) && !result.contains(id)) result.add(id);
        }
        for (String id : DEFAULT) if (!result.contains(id)) result.add(id);
        return result;
    }

    /**
     * "trakt:recommendations:tv" gives "Trakt · Recommended TV Shows for You". Any service other
     * than trakt is labelled SIMKL, and any type other than tv is labelled Movies.
     */
    public static String title(String id) {
        String[] parts = id.split(":");
        return (parts[0].equals("trakt") ? "Trakt" : "SIMKL") + " · Recommended "
                + (parts[2].equals("tv") ? "TV Shows" : "Movies") + " for You";
    }

    public static boolean hidden(Context context, String id) {
        return TrackingAccounts.prefs(context).getStringSet("hidden_shelves", Collections.emptySet()).contains(id);
    }

    public static void toggle(Context context, String id) {
        SharedPreferences prefs = TrackingAccounts.prefs(context);
        // Copies the stored set rather than editing the instance that `getStringSet` returned.
        Set<String> values = new HashSet<>(prefs.getStringSet("hidden_shelves", Collections.emptySet()));
        // When `add` fails the id was already hidden, so the toggle removes it instead.
        if (!values.add(id)) values.remove(id);
        prefs.edit().putStringSet("hidden_shelves", values).apply();
    }

    public static void moveUp(Context context, String id) {
        List<String> values = order(context);
        int position = values.indexOf(id);
        // The first shelf, or an unknown id (index -1), leaves the order unchanged.
        if (position <= 0) return;
        Collections.swap(values, position, position - 1);
        TrackingAccounts.prefs(context).edit().putString("shelf_order", new JSONArray(values).toString()).apply();
    }

    /**
     * Keys are shelf titles in shelf order. Shelves that are hidden, whose service has no token
     * key, or that have no cached array or no surviving items are left out.
     */
    public static LinkedHashMap<String, List<JSONObject>> rows(Context context) {
        LinkedHashMap<String, List<JSONObject>> result = new LinkedHashMap<>();
        SharedPreferences prefs = TrackingAccounts.prefs(context);
        Set<String> excluded = TrackingRecommendations.excluded(context, prefs);
        for (String id : order(context)) {
            String[] parts = id.split(":");
            if (hidden(context, id) || !prefs.contains(parts[0] + "_token")) continue;
            JSONArray source = TrackingLibrary.object(prefs.getString(parts[0] + "_recommendations", "{}"))
                    .optJSONArray(parts[2]);
            if (source == null) continue;
            // Keyed by library key, so a title repeated in the cache appears once, at its first
            // position.
            LinkedHashMap<String, JSONObject> filtered = new LinkedHashMap<>();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item != null && item.optString("mediaType").equals(parts[2])
                        && !excluded.contains(TrackingLibrary.key(item))) {
                    filtered.put(TrackingLibrary.key(item), item);
                }
            }
            if (!filtered.isEmpty()) result.put(title(id), new ArrayList<>(filtered.values()));
        }
        return result;
    }
}
