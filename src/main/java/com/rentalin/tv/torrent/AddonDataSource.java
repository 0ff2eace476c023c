package com.rentalin.tv.torrent;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Each open builds a new delegate: a TorrentDataSource for "torrent" URIs, an HTTP source for
 * anything else. Only one delegate is live at a time.
 */
public final class AddonDataSource implements DataSource {
    private final TorrentSession session;
    private final String videoHost;
    private final Map<String, String> headers;
    private final List<TransferListener> listeners = new ArrayList<>();
    private DataSource active;

    public AddonDataSource(TorrentSession s, String u, Map<String, String> h) {
        session = s;
        videoHost = Uri.parse(u).getHost();
        headers = h;
    }

    public AddonDataSource(TorrentSession s) {
        this(s, "", Collections.emptyMap());
    }

    /**
     * The listener is stored so that every delegate created by a later open gets it too, and it is
     * also attached to the current delegate.
     */
    public void addTransferListener(TransferListener l) {
        listeners.add(l);
        if (active != null) active.addTransferListener(l);
    }

    public long open(DataSpec d) throws IOException {
        // Headers are only sent to the host the video URL was resolved for
        active = "torrent".equals(d.uri.getScheme()) ? new TorrentDataSource(session)
                : new DefaultHttpDataSource.Factory().setConnectTimeoutMs(4000).setReadTimeoutMs(5000)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(Objects.equals(videoHost, d.uri.getHost()) ? headers : Collections.emptyMap())
                .createDataSource();
        // Listeners are attached before open so they see this transfer from its start.
        for (TransferListener l : listeners) active.addTransferListener(l);
        return active.open(d);
    }

    /**
     * Precondition: open has succeeded and close has not been called since.
     */
    public int read(byte[] b, int o, int n) throws IOException {
        return active.read(b, o, n);
    }

    public Uri getUri() {
        return active == null ? null : active.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return active == null ? Collections.emptyMap() : active.getResponseHeaders();
    }

    /**
     * Can be called repeatedly. Clearing active makes getUri return null and getResponseHeaders
     * return an empty map.
     */
    public void close() throws IOException {
        if (active != null) {
            active.close();
            active = null;
        }
    }
}
