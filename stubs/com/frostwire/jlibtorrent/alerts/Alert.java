// Stand-in for jlibtorrent 2.x (not served here): an alert posted by the session.
package com.frostwire.jlibtorrent.alerts;

/** One alert of a type about a subject (for torrent alerts, its TorrentHandle). */
public final class Alert<T> {
    private final AlertType type;
    private final T subject;

    public Alert(AlertType type, T subject) {
        this.type = type;
        this.subject = subject;
    }

    public AlertType type() { return type; }
    public T subject() { return subject; }

    @Override public String toString() { return type + " " + subject; }
}
