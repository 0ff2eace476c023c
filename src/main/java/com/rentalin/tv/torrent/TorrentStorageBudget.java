/*
 * Throws when there is no video, or when the payload would leave less than 256 MiB plus two bytes
 * per video file of free device storage.
 */
package com.rentalin.tv.torrent;

import java.io.IOException;

public final class TorrentStorageBudget {
    private TorrentStorageBudget() {}
    public static void check(long payload, int videoFiles, long freeBytes) throws IOException {
        long torrentOverhead = videoFiles * 2L;
        long reserve = 256L * 1024L * 1024L + torrentOverhead;
        if (payload <= 0 || videoFiles <= 0) throw new IOException("This source has no playable video.");
        if (freeBytes < reserve || payload > freeBytes - reserve) {
            throw new IOException("Not enough free device storage for this video. Free some space or choose a smaller source.");
        }
    }
}
