/*
 * Routes each playback request to one of two Media3 data sources. URIs with the torrent scheme go
 * to a TorrentDataSource over the shared session, and anything else goes to a fresh HTTP source
 * with short timeouts. Caller-supplied headers are attached only when the request host matches the
 * host of the video URL given at construction. Reads, the URI and response headers are forwarded
 * to whichever delegate the latest open created, until close clears it.
 */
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

public final class AddonDataSource implements DataSource {
    private final TorrentSession session;
    private final String videoHost;
    private final Map<String, String> headers;
    /**
     * Kept so that listeners added before open, or between opens, are attached to every delegate
     * created later.
     */
    private final List<TransferListener> listeners = new ArrayList<>();
    /**
     * Delegate from the latest open; null before the first open and after close.
     */
    private DataSource active;

    public AddonDataSource(TorrentSession session, String videoUrl, Map<String, String> headers) {
        this.session = session;
        // Only the host is kept; open compares it with each request's host to decide whether
        // headers go out.
        videoHost = Uri.parse(videoUrl).getHost();
        this.headers = headers;
    }

    public AddonDataSource(TorrentSession session) {
        this(session, "", Collections.emptyMap());
    }

    public void addTransferListener(TransferListener listener) {
        listeners.add(listener);
        if (active != null) active.addTransferListener(listener);
    }

    public long open(DataSpec dataSpec) throws IOException {
        // Headers are only sent to the host the video URL was resolved for
        active = "torrent".equals(dataSpec.uri.getScheme()) ? new TorrentDataSource(session)
                : new DefaultHttpDataSource.Factory().setConnectTimeoutMs(4000).setReadTimeoutMs(5000)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(Objects.equals(videoHost, dataSpec.uri.getHost()) ? headers : Collections.emptyMap())
                .createDataSource();
        // Listeners must be attached before the delegate opens so they see the whole transfer.
        for (TransferListener listener : listeners) active.addTransferListener(listener);
        // The delegate's open result is returned unchanged.
        return active.open(dataSpec);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return active.read(buffer, offset, length);
    }

    public Uri getUri() {
        return active == null ? null : active.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return active == null ? Collections.emptyMap() : active.getResponseHeaders();
    }

    public void close() throws IOException {
        if (active != null) {
            active.close();
            active = null;
        }
    }
}
