// Stand-in for jlibtorrent 2.x (not served here): torrent flags, combined with or_().
package com.frostwire.jlibtorrent;

public final class TorrentFlags {
    /** Nothing is downloaded while set. */
    public static final TorrentFlags UPLOAD_MODE = new TorrentFlags(1);
    /** Held only; the stand-in has no queue. */
    public static final TorrentFlags AUTO_MANAGED = new TorrentFlags(2);
    /** When set as metadata arrives, the torrent pauses (once) until resume(). */
    public static final TorrentFlags STOP_WHEN_READY = new TorrentFlags(4);

    final long bits;

    private TorrentFlags(long bits) { this.bits = bits; }

    public TorrentFlags or_(TorrentFlags other) { return new TorrentFlags(bits | other.bits); }
}
