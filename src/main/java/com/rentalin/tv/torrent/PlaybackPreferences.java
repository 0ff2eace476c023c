/*
 * Reads and writes playback settings in the private playback_options preferences. Numeric values
 * are clamped into fixed ranges on read, and defaults apply when a key is unset.
 */
package com.rentalin.tv.torrent;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PlaybackPreferences {
    /** Torrent performance profiles; value is the stored torrent_profile (see TorrentSession). */
    public enum PerformanceProfile {
        /**
         * value matches the 0 to 3 range that profile clamps to.
         */
        LIGHT("Light", 0), BALANCED("Balanced", 1), FAST("Fast", 2), MAXIMUM("Maximum", 3);

        public final String label;
        public final int value;

        PerformanceProfile(String label, int value) { this.label = label; this.value = value; }
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("playback_options", Context.MODE_PRIVATE);
    }

    public static int seekSeconds(Context context) {
        // Seek step in seconds, default 10, clamped to 5–60.
        return Math.max(5, Math.min(60, prefs(context).getInt("seek_seconds", 10)));
    }

    public static boolean hardware(Context context) {
        return prefs(context).getBoolean("hardware_decode", true);
    }

    public static int profile(Context context) {
        // setProfile stores any int; reads clamp it to 0–3 and default to 1, which is BALANCED.
        return Math.max(0, Math.min(3, prefs(context).getInt("torrent_profile", 1)));
    }
    public static void setProfile(Context context, int value) { prefs(context).edit().putInt("torrent_profile", value).apply(); }
    public static boolean background(Context context) { return prefs(context).getBoolean("background_torrent", true); }
    public static void setBackground(Context context, boolean value) { prefs(context).edit().putBoolean("background_torrent", value).apply(); }

    public static boolean autoNext(Context context) {
        return prefs(context).getBoolean("auto_next", false);
    }

    public static void setAutoNext(Context context, boolean value) {
        prefs(context).edit().putBoolean("auto_next", value).apply();
    }

    public static boolean introDb(Context context) {
        return prefs(context).getBoolean("intro_db", true);
    }

    public static int subtitleSize(Context context) {
        // Percent of the base subtitle size, default 100, clamped to 50–200.
        return Math.max(50, Math.min(200, prefs(context).getInt("subtitle_size", 100)));
    }

    public static int subtitleOffset(Context context) {
        // Bottom padding as a percent of the view height, default 5, clamped to 0–40.
        return Math.max(0, Math.min(40, prefs(context).getInt("subtitle_offset", 5)));
    }

    public static int subtitleColor(Context context) {
        return prefs(context).getInt("subtitle_color", Color.WHITE);
    }

    public static int subtitleOutline(Context context) {
        return prefs(context).getInt("subtitle_outline", Color.BLACK);
    }

    public static int subtitleBackground(Context context) {
        return prefs(context).getInt("subtitle_background", Color.TRANSPARENT);
    }

    public static String language(Context context, String key) {
        // Keys ending in secondary default to an empty string, meaning none; all other keys
        // default to en.
        return prefs(context).getString(key, key.endsWith("secondary") ? "" : "en");
    }

    public static String[] languages(Context context, String prefix) {
        // Primary comes first, then secondary; empty, off and repeated codes are dropped, so en
        // and en yield [en], and off and fr yield [fr].
        String[] result = {language(context, prefix + "_language"), language(context, prefix + "_secondary")};
        List<String> accepted = new ArrayList<>();
        for (String value : result) {
            if (!value.isEmpty() && !value.equals("off") && !accepted.contains(value)) accepted.add(value);
        }
        return accepted.toArray(new String[0]);
    }
}
