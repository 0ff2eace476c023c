/*
 * Binds one shared TorrentCacheStore to a torrent-playback folder under the app cache directory,
 * and to the playback preferences for the size limit and clear-after-playback. Cache keys are the
 * lowercased torrent hash plus a file index, and root canonicalizes the path so directories
 * compare equal inside the store.
 */
package com.rentalin.tv.torrent;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** User-configurable cache accounting for active and retained torrents. */
public final class TorrentCache {
    /**
     * Counts allocated disk blocks rather than logical length: st_blocks is in 512-byte units, so
     * a 1-byte file taking 8 blocks counts 4,096 bytes. If stat fails, File.length is used
     * instead.
     */
    private static final TorrentCacheStore STORE = new TorrentCacheStore(file -> {
        try {
            return Os.stat(file.getPath()).st_blocks * 512L;
        } catch (ErrnoException error) {
            return file.length();
        }
    });

    /**
     * Parallel to LIMIT_LABELS by index; 0 GB at index 0 means no fixed limit, only free space.
     */
    public static final int[] LIMITS_GB = {0, 1, 2, 5, 10, 20, 50};
    public static final String[] LIMIT_LABELS = {"Automatic (available space)", "1 GB", "2 GB",
            "5 GB", "10 GB", "20 GB", "50 GB"};

    /**
     * Canonical so it matches the canonical root under which the store keys its directories; the
     * absolute path is a fallback when canonicalization fails.
     */
    private static File root(Context context) {
        try {
            return new File(context.getCacheDir(), "torrent-playback").getCanonicalFile();
        } catch (IOException error) {
            return new File(context.getCacheDir(), "torrent-playback").getAbsoluteFile();
        }
    }

    /** Reports whether any torrent cache directory is currently in use. */
    public static boolean hasActive() {
        return STORE.hasActive();
    }
    public static int limitIndex(Context context) {
        // The preference stores gigabytes, not an index; a value not in LIMITS_GB, such as 3, maps
        // to index 0, Automatic.
        int value = PlaybackPreferences.prefs(context).getInt("torrent_cache_gb", 0);
        for (int i = 0; i < LIMITS_GB.length; i++) if (LIMITS_GB[i] == value) return i;
        return 0;
    }
    public static boolean clearAfter(Context context) {
        // Defaults to true, so caches are discarded unless the user chooses to keep them.
        return PlaybackPreferences.prefs(context).getBoolean("torrent_clear_after", true);
    }
    public static File acquire(Context context, String hash, int fileIndex) throws IOException {
        // Produces keys such as 40 hex digits followed by -3; the store rejects any other shape.
        return STORE.acquire(root(context), hash.toLowerCase(Locale.ROOT) + "-" + fileIndex,
                clearAfter(context));
    }
    public static void reserve(Context context, File directory, long videoBytes, int pieces) throws IOException {
        // Reserves the video size plus 2 bytes per piece, checked for overflow before adding:
        // 1,000,000,000 bytes in 500 pieces reserves 1,000,001,000. The limit converts gigabytes
        // to bytes, and 256 MiB of free space is always kept spare.
        if (videoBytes <= 0 || pieces <= 0 || videoBytes > Long.MAX_VALUE - (long) pieces * 2L) {
            throw new IOException("Invalid torrent video size.");
        }
        STORE.reserve(directory, videoBytes + (long) pieces * 2L,
                (long) LIMITS_GB[limitIndex(context)] * 1024L * 1024L * 1024L,
                256L * 1024L * 1024L);
    }
    public static void release(Context context, File directory) {
        // Failures are only logged, so closing playback never throws from here.
        try { STORE.release(directory, clearAfter(context)); }
        catch (IOException error) { Log.w("TorrentCache", "Cache cleanup failed", error); }
    }
    public static long usage(Context context) { return STORE.usage(root(context)); }
    public static long clear(Context context) throws IOException { return STORE.clear(root(context)); }
    public static String usageLabel(Context context) { return Formatter.formatFileSize(context, usage(context)); }
}
