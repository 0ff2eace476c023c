/*
 * Holds a fixed, read-only list of public tracker announce URLs, five over UDP and one over HTTP,
 * and allows no instances.
 */
package com.rentalin.tv.torrent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Public trackers added to magnets from addons that send streams without a tracker list. */
public final class TorrentTrackers {
    /**
     * Wrapped as unmodifiable, so any add or remove on DEFAULTS throws
     * UnsupportedOperationException instead of changing the shared list.
     */
    public static final List<String> DEFAULTS = Collections.unmodifiableList(Arrays.asList(
            "udp://tracker.opentrackr.org:1337/announce",
            "udp://open.demonii.com:1337/announce",
            "udp://open.stealth.si:80/announce",
            "udp://exodus.desync.com:6969/announce",
            "udp://tracker.torrent.eu.org:451/announce",
            "http://tracker.opentrackr.org:1337/announce"));

    private TorrentTrackers() {}
}
