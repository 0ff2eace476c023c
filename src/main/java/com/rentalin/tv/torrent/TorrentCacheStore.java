/*
 * Tracks playback cache directories under one root and decides which may be deleted. Callers
 * acquire a directory, reserve its final size, then release it; clear deletes everything not
 * active. Every public method is synchronized on the store, so the active map and the disk changes
 * it guards are serialized. Sizes are measured recursively through the injected AllocatedBytes,
 * never following links and saturating at Long.MAX_VALUE. A .discard marker flags a directory for
 * deletion on the next acquire, while retained directories are evicted oldest first only when
 * reserve needs room.
 */
package com.rentalin.tv.torrent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Platform-independent cache accounting, including filesystem overhead. */
public final class TorrentCacheStore {
    /**
     * Returns the on-disk size of one regular file; negative results are treated as 0.
     */
    public interface AllocatedBytes { long measure(File file); }
    private final AllocatedBytes allocated;
    /**
     * Maps each active directory to its reserved bytes, which stay 0 between acquire and reserve.
     */
    private final Map<File, Long> active = new HashMap<>();

    public TorrentCacheStore(AllocatedBytes allocated) {
        this.allocated = allocated;
    }

    /** Reports whether any player session still depends on an active directory. */
    public synchronized boolean hasActive() {
        return !active.isEmpty();
    }
    /**
     * listFiles gives null for non-directories and I/O errors; an empty array lets callers loop
     * without a check.
     */
    private File[] children(File directory) {
        File[] files = directory.listFiles();
        return files == null ? new File[0] : files;
    }
    /**
     * True when resolving links changes the path, which marks a symbolic link or a path through
     * one.
     */
    private boolean link(File file) throws IOException {
        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    public synchronized long usage(File directory) {
        try {
            return measure(directory.getCanonicalFile());
        } catch (IOException error) {
            // An unmeasurable cache counts as full, so fits refuses new reservations instead of
            // guessing.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Links count as 0 and are not entered; errors count as Long.MAX_VALUE, and sums stop there
     * instead of overflowing.
     */
    private long measure(File file) {
        try {
            if (link(file)) return 0;
            if (file.isFile()) return Math.max(0, allocated.measure(file));
            long total = 0;
            for (File child : children(file)) {
                long size = measure(child);
                if (Long.MAX_VALUE - total < size) return Long.MAX_VALUE;
                total += size;
            }
            return total;
        } catch (IOException | ArithmeticException error) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Recurses only into real directories, so a link is removed on its own and its target is left
     * alone.
     */
    private void delete(File target) throws IOException {
        if (!link(target) && target.isDirectory()) {
            for (File child : children(target)) delete(child);
        }
        if (target.exists() && !target.delete()) throw new IOException("Could not clear torrent cache. Please try again.");
    }

    private List<File> inactive(File managedRoot, File except) {
        List<File> result = new ArrayList<>();
        for (File child : children(managedRoot)) {
            if (!child.equals(except) && !active.containsKey(child)) result.add(child);
        }
        // Oldest lastModified first, so eviction starts with the directory released longest ago.
        Collections.sort(result, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return result;
    }

    /**
     * The key must be 40 hex digits, a dash, then digits or dashes. Before the new directory is
     * created, inactive entries with a .discard marker or a name not shaped like a key are
     * deleted; retained key directories stay.
     */
    public synchronized File acquire(File managedRoot, String key, boolean discard) throws IOException {
        if (!key.matches("[a-fA-F0-9]{40}-[-0-9]+")) throw new IOException("Invalid torrent cache key.");
        File root = managedRoot.getCanonicalFile();
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Could not create torrent cache.");
        for (File inactiveDirectory : inactive(root, null)) {
            File handoff = new File(inactiveDirectory, ".discard");
            if (inactiveDirectory.getName().matches("[a-fA-F0-9]{40}-[-0-9]+")
                    && !handoff.exists()) continue;
            delete(inactiveDirectory);
        }
        File directory = new File(root, key);
        // The same file can be open in only one session at a time.
        if (active.containsKey(directory)) throw new IOException("This torrent is already playing. Close it before reopening.");
        if (link(directory)) throw new IOException("Unsupported torrent cache path.");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Could not create torrent cache.");
        // Marked at the start so that, if the session never reaches release, the next acquire's
        // sweep removes the directory.
        if (discard) new File(directory, ".discard").createNewFile();
        active.put(directory, 0L);
        return directory;
    }

    private long committed(File root, File except) {
        long bytes = 0;
        for (File other : children(root)) {
            if (other.equals(except)) continue;
            long actual = measure(other);
            // Uses the larger of bytes on disk and the reservation, so a download reserved at 2 GB
            // with 500 MB written still counts as 2 GB.
            long reserved = active.containsKey(other) ? active.get(other) : 0L;
            long size = Math.max(actual, reserved);
            if (Long.MAX_VALUE - bytes < size) return Long.MAX_VALUE;
            bytes += size;
        }
        return bytes;
    }

    public synchronized void reserve(File directory, long needed, long limit, long margin) throws IOException {
        // The directory must equal a File that acquire returned and release has not yet removed.
        if (!active.containsKey(directory) || needed <= 0 || margin < 0) throw new IOException("Invalid torrent storage request.");
        // A limit of 0 means no fixed cap, so only free space is checked.
        if (limit > 0 && needed > limit) {
            throw new IOException("This video exceeds your torrent cache limit. Increase the limit or choose Automatic in Playback settings.");
        }
        File parent = directory.getParentFile();
        // Evicts inactive directories one at a time, oldest first, re-checking after each so no
        // more is deleted than needed.
        for (File inactiveDirectory : inactive(parent, directory)) {
            if (fits(parent, directory, needed, limit, margin)) break;
            delete(inactiveDirectory);
        }
        if (!fits(parent, directory, needed, limit, margin)) {
            throw new IOException("Not enough torrent cache space. Clear inactive cache, increase the limit, or choose a smaller video.");
        }
        active.put(directory, needed);
    }

    private boolean fits(File root, File self, long needed, long limit, long margin) {
        long others = committed(root, self);
        // Written as needed > limit - others so the comparison cannot overflow.
        if (limit > 0 && (others > limit || needed > limit - others)) return false;
        // Free space must cover what is still to be written: this reservation minus the bytes
        // already on disk, plus the unwritten part of every other active reservation. With 3 GB
        // needed, 1 GB written and another session 1 GB short, growth is 3 GB, which fits 3.5 GB
        // usable after a 256 MB margin.
        long growth = Math.max(0, needed - usage(self));
        for (Map.Entry<File, Long> entry : active.entrySet()) {
            if (entry.getKey().equals(self)) continue;
            long extra = Math.max(0, entry.getValue() - usage(entry.getKey()));
            if (Long.MAX_VALUE - growth < extra) return false;
            growth += extra;
        }
        long usable = root.getUsableSpace();
        return usable >= margin && growth <= usable - margin;
    }

    public synchronized void release(File directory, boolean discard) throws IOException {
        if (directory == null || !active.containsKey(directory)) return;
        try {
            if (discard) {
                // The marker is written before deletion so that anything delete fails to remove is
                // still swept by the next acquire.
                new File(directory, ".discard").createNewFile();
                delete(directory);
            } else {
                File handoff = new File(directory, ".discard");
                // Removing the marker keeps the directory past the next sweep, and the fresh
                // timestamp puts it last in eviction order.
                if (handoff.exists() && !handoff.delete())
                    throw new IOException("Could not retain torrent cache.");
                directory.setLastModified(System.currentTimeMillis());
            }
        } finally {
            // The directory leaves the active map even when cleanup throws.
            active.remove(directory);
        }
    }

    /**
     * Deletes every inactive directory, retained or not, and returns the bytes freed, never below
     * 0.
     */
    public synchronized long clear(File managedRoot) throws IOException {
        File root = managedRoot.getCanonicalFile();
        long before = usage(root);
        for (File directory : inactive(root, null)) delete(directory);
        return Math.max(0, before - usage(root));
    }
}
