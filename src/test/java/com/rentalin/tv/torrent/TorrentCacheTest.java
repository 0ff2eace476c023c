/*
 * Tests TorrentCacheStore's acquire, reserve and release cycle on a temporary root, with sizes
 * measured by File::length. Also tests how TorrentCache takes its limit from the playback
 * settings. Retained torrents are made by acquiring without discard, writing a video and
 * releasing.
 */
package com.rentalin.tv.torrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TorrentCacheTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final TorrentCacheStore store = new TorrentCacheStore(File::length);

    /**
     * Forty repeated characters, a dash and file index 0, the form acquire uses for directory
     * names.
     */
    private static String key(char c) { return String.valueOf(c).repeat(40) + "-0"; }

    private File retained(File root, char c, int bytes) throws IOException {
        File dir = store.acquire(root, key(c), false);
        Files.write(new File(dir, "video.mp4").toPath(), new byte[bytes]);
        store.release(dir, false);
        return dir;
    }

    @Test
    public void reservingEvictsTheOldestRetainedTorrentsUntilTheVideoFits() throws Exception {
        File root = temp.newFolder("torrent-playback");
        File oldest = retained(root, 'a', 400);
        // Backdated a minute so it is clearly older than the next one when eviction picks by age.
        oldest.setLastModified(System.currentTimeMillis() - 60_000);
        File newer = retained(root, 'b', 400);
        File foreign = new File(root, "partial");
        assertTrue(foreign.mkdir());

        // Acquiring with discard true removes the unrecognised partial directory and marks the new
        // one with a .discard file.
        File current = store.acquire(root, key('c'), true);
        assertFalse(foreign.exists());
        assertTrue(new File(current, ".discard").exists());
        // 500 needed under a 1000 limit with 800 retained: evicting the oldest 400 leaves 400 plus
        // 500, which fits, so the newer one stays.
        store.reserve(current, 500, 1000, 0);
        assertFalse(oldest.exists());
        assertTrue(newer.exists());

        // 1001 exceeds the whole limit, so no eviction helps; acquiring the same key again while
        // it is active is also refused.
        IOException tooLarge = assertThrows(IOException.class, () -> store.reserve(current, 1001, 1000, 0));
        assertTrue(tooLarge.getMessage().contains("exceeds your torrent cache limit"));
        assertThrows(IOException.class, () -> store.acquire(root, key('c'), true));
        assertTrue(store.hasActive());

        // Releasing with discard deletes the directory, leaving only the newer 400 bytes, which
        // clear removes and reports.
        store.release(current, true);
        assertFalse(current.exists());
        assertFalse(store.hasActive());
        assertEquals(400, store.usage(root));
        assertEquals(400, store.clear(root));
        assertEquals(0, store.usage(root));
    }

    @Test
    public void limitComesFromThePlaybackSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no stored value the index is 0, and a stored 5 maps to index 3.
        assertEquals(0, TorrentCache.limitIndex(context));
        PlaybackPreferences.prefs(context).edit().putInt("torrent_cache_gb", 5).commit();
        assertEquals(3, TorrentCache.limitIndex(context));
        File dir = TorrentCache.acquire(context, "D".repeat(40), 1);
        // The hash is lowercased and the file index appended after a dash.
        assertEquals("dddddddddddddddddddddddddddddddddddddddd-1", dir.getName());
        // 6L << 30 is 6 GiB, more than the configured 5, so reserving fails.
        IOException error = assertThrows(IOException.class, () -> TorrentCache.reserve(context, dir, 6L << 30, 100));
        assertTrue(error.getMessage().contains("exceeds your torrent cache limit"));
        TorrentCache.release(context, dir);
        assertFalse(dir.exists());
    }
}
