/*
 * Serves a torrent-backed video to Media3 by reading byte ranges straight from the session's local
 * file. open clamps the range to session.length(), read trims each request with session.readable
 * before reading it fully, and close frees the file and reports the transfer end once per open.
 */
package com.rentalin.tv.torrent;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Local Media3 bridge used for torrent-backed sources. */
public final class TorrentDataSource extends BaseDataSource {
    /**
     * Supplies the video length, the backing file and the readable byte count at a position.
     */
    private final TorrentSession session;
    private Uri uri;
    private RandomAccessFile reader;
    /**
     * File offset of the next byte; remaining counts the bytes left in the open range.
     */
    private long position;
    private long remaining;
    /**
     * Guards transferEnded so repeated close calls report it only once per open.
     */
    private boolean opened;

    public TorrentDataSource(TorrentSession session) {
        super(false);
        this.session = session;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        // A position equal to the length yields an empty range, so the first read returns end of
        // input.
        if (dataSpec.position > session.length()) throw new IOException("Seek is outside the video.");
        uri = dataSpec.uri;
        position = dataSpec.position;
        // Length 1,000, position 900 and a request for 200 give 100.
        remaining = dataSpec.length == C.LENGTH_UNSET
                ? session.length() - position
                : Math.min(dataSpec.length, session.length() - position);
        opened = true;
        transferStarted(dataSpec);
        return remaining;
    }

    @Override
    public int read(byte[] target, int offset, int requested) throws IOException {
        if (requested == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // Capped by remaining first, so the int cast cannot exceed the requested count.
        requested = session.readable(position, (int) Math.min(requested, remaining));
        // Opened lazily on the first read and kept until close.
        if (reader == null) reader = new RandomAccessFile(session.file(), "r");
        reader.seek(position);
        // readFully throws EOFException instead of returning a short read if the file ends early.
        reader.readFully(target, offset, requested);
        position += requested;
        remaining -= requested;
        bytesTransferred(requested);
        return requested;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (reader != null) reader.close();
        } finally {
            // Cleared in finally so the source can reopen even if closing the file threw.
            reader = null;
            uri = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
