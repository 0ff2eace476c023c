// Stand-in for jlibtorrent 2.x (not served here): the alert types the stand-in posts.
package com.frostwire.jlibtorrent.alerts;

public enum AlertType {
    /** Posted once a torrent's file priorities (TorrentHandle.prioritizeFiles) are applied. */
    FILE_PRIO(1);

    private final int swig;

    AlertType(int swig) { this.swig = swig; }

    public int swig() { return swig; }
}
