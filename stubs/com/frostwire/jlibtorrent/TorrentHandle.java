// Stand-in for jlibtorrent 2.x (not served here): one torrent of a SessionManager, fed from its local seed.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** State is guarded by the session's lock; SessionManager's thread fetches the pieces (see there). */
public final class TorrentHandle {
    private static final long NO_DEADLINE = Long.MAX_VALUE;

    /** What status() returns. */
    public static final class Status {
        private final boolean metadata;
        private final ErrorCode error;

        Status(boolean metadata, ErrorCode error) {
            this.metadata = metadata;
            this.error = error;
        }

        public boolean hasMetadata() { return metadata; }
        public ErrorCode errorCode() { return error; }
    }

    /** A torrent's error: a seed or save-path read/write failure, or a piece failing its hash. */
    public static final class ErrorCode {
        private final String message;

        ErrorCode(String message) { this.message = message; }

        public boolean isError() { return message != null; }
        public String message() { return message == null ? "" : message; }
    }

    private final SessionManager session;
    private final Object lock;
    final Sha1Hash hash;
    private final File saveDir;
    private long flags;
    private boolean valid = true, paused;
    private String error;
    private TorrentInfo info;
    private Priority[] filePriorities, piecePriorities;
    private long[] deadlines;
    private boolean[] have;

    TorrentHandle(SessionManager session, Sha1Hash hash, File saveDir, TorrentFlags flags) {
        this.session = session;
        lock = session.lock;
        this.hash = hash;
        this.saveDir = saveDir;
        this.flags = flags.bits;
    }

    /** False once the session stopped. */
    public boolean isValid() { synchronized (lock) { return valid; } }

    public void unsetFlags(TorrentFlags flags) {
        synchronized (lock) {
            this.flags &= ~flags.bits;
            lock.notifyAll();
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /** Both look in the seed folder again while the torrent has no metadata. */
    public void forceDHTAnnounce() { session.announce(this); }
    public void forceReannounce() { session.announce(this); }

    public Status status() {
        synchronized (lock) { return new Status(info != null, new ErrorCode(error)); }
    }

    /** The metadata, or null before it is known. */
    public TorrentInfo torrentFile() { synchronized (lock) { return info; } }

    /** Sets every piece to the highest priority of the files it covers, then posts FILE_PRIO. */
    public void prioritizeFiles(Priority[] priorities) {
        synchronized (lock) {
            if (info == null) {
                filePriorities = priorities.clone();
            } else {
                System.arraycopy(priorities, 0, filePriorities, 0, Math.min(priorities.length, filePriorities.length));
                applyFilePriorities();
            }
            session.post(new Alert<>(AlertType.FILE_PRIO, this));
            lock.notifyAll();
        }
    }

    public void prioritizePieces(Priority[] priorities) {
        synchronized (lock) {
            if (info == null) return;
            System.arraycopy(priorities, 0, piecePriorities, 0, Math.min(priorities.length, piecePriorities.length));
            lock.notifyAll();
        }
    }

    public void piecePriority(int piece, Priority priority) {
        synchronized (lock) {
            if (info == null) return;
            piecePriorities[piece] = priority;
            lock.notifyAll();
        }
    }

    /** Wanted pieces are fetched earliest deadline first; the deadline does not make a piece wanted. */
    public void setPieceDeadline(int piece, int milliseconds) {
        synchronized (lock) {
            if (info == null) return;
            deadlines[piece] = System.nanoTime() + milliseconds * 1_000_000L;
            lock.notifyAll();
        }
    }

    public void resetPieceDeadline(int piece) {
        synchronized (lock) {
            if (info != null) deadlines[piece] = NO_DEADLINE;
        }
    }

    /** True once the piece was fetched and written (or found verified under the save path). */
    public boolean havePiece(int piece) {
        synchronized (lock) { return info != null && have[piece]; }
    }

    boolean hasMetadata() { synchronized (lock) { return info != null; } }

    void invalidate() { valid = false; }

    /** Takes the metadata; had marks the pieces already verified under the save path. */
    void attach(TorrentInfo info, boolean[] had) {
        synchronized (lock) {
            if (this.info != null || !valid) return;
            this.info = info;
            int files = info.files().numFiles(), pieces = info.numPieces();
            Priority[] chosen = Priority.array(Priority.NORMAL, files);
            if (filePriorities != null) {
                System.arraycopy(filePriorities, 0, chosen, 0, Math.min(files, filePriorities.length));
            }
            filePriorities = chosen;
            piecePriorities = new Priority[pieces];
            applyFilePriorities();
            deadlines = new long[pieces];
            Arrays.fill(deadlines, NO_DEADLINE);
            have = had;
            if ((flags & TorrentFlags.STOP_WHEN_READY.bits) != 0) {
                paused = true;
                flags &= ~TorrentFlags.STOP_WHEN_READY.bits;
            }
            lock.notifyAll();
        }
    }

    private void applyFilePriorities() {
        FileStorage files = info.files();
        Arrays.fill(piecePriorities, Priority.IGNORE);
        for (int i = 0; i < files.numFiles(); i++) {
            if (files.fileSize(i) == 0) continue;
            int first = (int) (files.fileOffset(i) / info.pieceLength());
            int last = (int) ((files.fileOffset(i) + files.fileSize(i) - 1) / info.pieceLength());
            for (int piece = first; piece <= last; piece++) {
                if (filePriorities[i].level > piecePriorities[piece].level) piecePriorities[piece] = filePriorities[i];
            }
        }
    }

    /** Called under the lock: the next piece to fetch, or -1. */
    int nextPiece() {
        if (!valid || info == null || paused || error != null || (flags & TorrentFlags.UPLOAD_MODE.bits) != 0) return -1;
        int best = -1;
        for (int piece = 0; piece < have.length; piece++) {
            if (have[piece] || piecePriorities[piece] == Priority.IGNORE) continue;
            if (best < 0 || deadlines[piece] < deadlines[best] || (deadlines[piece] == deadlines[best]
                    && piecePriorities[piece].level > piecePriorities[best].level)) {
                best = piece;
            }
        }
        return best;
    }

    private File[] targets(TorrentInfo info) {
        File[] targets = new File[info.files().numFiles()];
        for (int i = 0; i < targets.length; i++) targets[i] = new File(saveDir, info.files().filePath(i));
        return targets;
    }

    /** The pieces whose bytes are already under the save path and match their hash. */
    boolean[] present(TorrentInfo info) {
        boolean[] had = new boolean[info.numPieces()];
        File[] targets = targets(info);
        if (Arrays.stream(targets).noneMatch(File::isFile)) return had;
        for (int piece = 0; piece < had.length; piece++) {
            try {
                had[piece] = info.verify(piece, info.readPiece(piece, targets));
            } catch (IOException missingOrShort) {
                had[piece] = false;
            }
        }
        return had;
    }

    /** Runs on the session's thread, outside the lock: copies the piece from the seed into the wanted files. */
    void fetch(int piece) {
        TorrentInfo info;
        Priority[] wanted;
        synchronized (lock) {
            info = this.info;
            wanted = filePriorities.clone();
        }
        try {
            byte[] data = info.readPiece(piece, info.sources);
            // Here a piece that fails its hash sets the torrent's error, so nextPiece gives -1
            // from then on, whereas libtorrent drops the piece and downloads it again.
            if (!info.verify(piece, data)) throw new IOException("Piece " + piece + " of the seed fails its hash.");
            FileStorage files = info.files();
            File[] targets = targets(info);
            long start = (long) piece * info.pieceLength();
            for (int i = 0; i < files.numFiles(); i++) {
                long first = Math.max(start, files.fileOffset(i));
                long end = Math.min(start + data.length, files.fileOffset(i) + files.fileSize(i));
                // Bytes of an ignored file are not written (libtorrent keeps them aside).
                if (first >= end || wanted[i] == Priority.IGNORE) continue;
                File parent = targets[i].getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent);
                }
                try (RandomAccessFile out = new RandomAccessFile(targets[i], "rw")) {
                    out.seek(first - files.fileOffset(i));
                    out.write(data, (int) (first - start), (int) (end - first));
                }
            }
            synchronized (lock) { have[piece] = true; }
        } catch (IOException e) {
            synchronized (lock) { error = String.valueOf(e.getMessage()); }
        }
    }
}
