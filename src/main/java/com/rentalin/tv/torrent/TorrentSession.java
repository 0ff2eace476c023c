/*
 * Streams one torrent's video by downloading only the pieces around the player's read position.
 * prepare() reserves a cache directory and gets a session manager (a warm one from TorrentEngine
 * when DHT is on, otherwise a private one), then adds the magnet paused for download. It polls
 * every 100 ms for metadata, picks and validates the video file, waits for libtorrent to confirm
 * the file priorities, and only then allows downloading. readable() then blocks until the piece
 * under a position is verified and returns how many bytes may be read from it. close() cancels and
 * hands the stop to a background thread, and all manager and handle access runs under lock.
 */
package com.rentalin.tv.torrent;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentFlags;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Turns one selected magnet source into a local file for playback.
 * Only video bytes near the seek/current position are downloaded. The torrent
 * starts in upload mode until metadata is known and is then resumed with
 * selected-file/piece filters.
 */
public final class TorrentSession {

    /**
     * Shared by every session, so session stops and cache releases run one at a time and off the
     * caller's thread.
     */
    private static final ExecutorService CLEANUP = Executors.newSingleThreadExecutor();
    /**
     * Static so sessions in one process never read and write the shared discovery file at the same
     * time.
     */
    private static final Object STATE_LOCK = new Object();

    /**
     * Called from the polling thread through report(), at most once per second.
     */
    public interface Progress {
        void update(String label);
    }

    private final Context appContext;
    /**
     * Guards manager, handle and the piece window between the playback thread in
     * prepare()/readable() and the cleanup task from close().
     */
    private final Object lock = new Object();
    /**
     * False gives a private session manager with DHT off instead of the shared warm one.
     */
    private final boolean enableDht;
    private SessionManager manager;
    private TorrentHandle handle;
    private File directory;
    private File video;
    private long size, offset;
    private int pieceLength;
    /**
     * Index into the four-entry per-profile tables; a value outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException here or in prepare().
     */
    private final int profile;
    private final int aheadPieces;
    private Progress progress;
    private final AtomicFile discoveryState;
    /**
     * -1 until the first request(); afterwards the piece that opens the current priority window.
     */
    private int lastRequested = -1;
    private boolean firstRead;
    private long nextStatus, startedAt;
    /**
     * Volatile because the file-priority wait loop checks it without holding lock.
     */
    private volatile boolean cancelled;

    /** Returns whether a torrent source is already active in this app process. */
    public static boolean hasActiveSession() { return TorrentCache.hasActive(); }

    private void timing(String step) {
        Log.i("PhantomTorrentTiming", step + " after "
                + (SystemClock.elapsedRealtime() - startedAt) + " ms");
    }

    public TorrentSession(Context context) throws IOException {
        this(context, true);
    }

    TorrentSession(Context context, boolean enableDht) throws IOException {
        this.enableDht = enableDht;
        appContext = context.getApplicationContext();
        profile = PlaybackPreferences.profile(context);
        // Number of pieces kept prioritised after the current one, for example 15 for profile 2.
        aheadPieces = new int[] {3, 8, 15, 23}[profile];
        discoveryState = new AtomicFile(
                new File(context.getCacheDir(), "torrent-discovery-state"));
    }

    /**
     * Must finish before playbackUri(), length(), file() or readable() are used. Cancellation by
     * close() or a thread interrupt surfaces as InterruptedIOException, and engine
     * RuntimeExceptions or LinkageErrors become IOException.
     */
    public void prepare(TorrentSpec spec, boolean requireStreamIndex, Progress callback) throws IOException {
        progress = callback;
        startedAt = SystemClock.elapsedRealtime();
        try {
            synchronized (lock) {
                checkCancelled();
                // Each step re-checks cancellation under lock, so close() between steps stops
                // prepare() before it touches a stopped manager.
                directory = TorrentCache.acquire(appContext, spec.hash, spec.fileIndex);
            }

            synchronized (lock) {
                checkCancelled();
                // For profile 1 this gives 80 connections and an upload cap of 128 × 1024 = 131072
                // bytes per second.
                SettingsPack settings = new SettingsPack()
                        .connectionsLimit(new int[] {20, 80, 160, 320}[profile]).activeDownloads(1)
                        .activeSeeds(0)
                        // Upload bandwidth is capped per playback profile.
                        .uploadRateLimit(new int[] {64, 128, 256, 512}[profile] * 1024)
                        .stopTrackerTimeout(1);
                settings.setEnableDht(enableDht);
                settings.setBoolean(settings_pack.bool_types.announce_to_all_trackers.swigValue(), true);
                settings.setBoolean(settings_pack.bool_types.announce_to_all_tiers.swigValue(), true);
                settings.listenInterfaces("0.0.0.0:0,[::]:0");
                // Allow metadata blocks of up to 8 MiB.
                settings.setMaxMetadataSize(8_388_608);
                // Keep redundant peer connections open.
                settings.setBoolean(
                        settings_pack.bool_types.close_redundant_connections.swigValue(), false);
                // Saved discovery state is reused but its settings are replaced by these.
                SessionParams params = restoreDiscovery(settings);
                params.setPosixDiskIO();
                // Only the DHT path takes TorrentEngine's warm manager, which also queues the next
                // warm-up.
                if (enableDht) {
                    manager = TorrentEngine.acquire(appContext, params);
                } else {
                    manager = new SessionManager();
                    manager.start(params);
                }
                // Start in upload mode so metadata exchange and DHT discovery
                // can happen without downloading any piece. Download mode is
                // enabled only after our file filter and deadlines exist.
                manager.download(spec.magnet, directory, TorrentFlags.UPLOAD_MODE);
            }

            // Metadata has 60 seconds in all; one forced DHT and tracker announce happens at the
            // 15-second mark.
            long metadataDeadline = SystemClock.elapsedRealtime() + 60_000L;
            long announceAt = SystemClock.elapsedRealtime() + 15_000L;
            boolean announced = false;
            TorrentInfo info = null;
            boolean started = false;
            while (info == null) {
                synchronized (lock) {
                    checkCancelled();
                    handle = manager.find(new Sha1Hash(spec.hash));
                    if (handle != null && handle.isValid()) {
                        // On first sight the torrent is taken out of automatic queue management
                        // and resumed, so queueing limits cannot keep it paused.
                        if (!started) {
                            handle.unsetFlags(TorrentFlags.AUTO_MANAGED);
                            handle.resume();
                            started = true;
                        }
                        checkError();
                        // Force one additional announce once the normal
                        // discovery window has passed.
                        if (!announced
                                && SystemClock.elapsedRealtime() >= announceAt) {
                            handle.forceDHTAnnounce();
                            handle.forceReannounce();
                            announced = true;
                        }
                        // The loop ends only once metadata is available, which gives the file list
                        // and piece layout.
                        if (handle.status().hasMetadata()) info = handle.torrentFile();
                    }
                    report("Finding peers and loading torrent details");
                }
                if (info == null) {
                    if (SystemClock.elapsedRealtime() >= metadataDeadline) {
                        throw new IOException("This source is not responding. Try another server.");
                    }
                    sleep();
                }
            }
            timing("Metadata ready");

            AtomicBoolean filePrioritiesApplied = new AtomicBoolean();
            AlertListener priorityListener =
                    new AlertListener() {
                        @Override public int[] types() {
                            return new int[] {AlertType.FILE_PRIO.swig()};
                        }
                        @Override public void alert(
                                Alert<?> alert) {
                            filePrioritiesApplied.set(true);
                        }
                    };
            synchronized (lock) {
                checkCancelled();
            FileStorage files = info.files();
            // A negative file index means the largest video file is chosen, skipping pad files and
            // non-video names.
            int selected = spec.fileIndex;
            if (selected < 0) {
                long largest = -1;
                int videos = 0;
                for (int i = 0; i < files.numFiles(); i++) {
                    if (files.padFileAt(i) || !TorrentSpec.isVideo(files.fileName(i))) continue;
                    videos++; if (files.fileSize(i) > largest) { largest = files.fileSize(i); selected = i; }
                }
                // With several videos and requireStreamIndex set, the largest file may not be the
                // wanted one, so the source is rejected.
                if (requireStreamIndex && videos > 1) {
                    throw new IOException("This episode source must specify its file index. Choose another source.");
                }
            }
            // A given index gets the same checks: it must be in range, not a pad file, and a
            // video.
            if (selected < 0 || selected >= files.numFiles() || files.padFileAt(selected)
                    || !TorrentSpec.isVideo(files.fileName(selected))) {
                throw new IOException("The torrent has no supported video at the selected file index.");
            }
            // Every file in the torrent is checked, not only the selected one. Adding the
            // separator to the prefix means a sibling such as "dir-other" does not pass as inside
            // "dir".
            for (int i = 0; i < files.numFiles(); i++) {
                File save = new File(directory, files.filePath(i));
                if (!save.getCanonicalFile().getPath().startsWith(directory.getCanonicalPath() + File.separator)
                        || files.fileAbsolutePath(i)
                        || files.fileFlags(i).and_(FileStorage.FLAG_SYMLINK).nonZero()) {
                    throw new IOException("Unsupported torrent file path.");
                }
            }
            // offset is where the file starts in the torrent's joined byte stream; request() and
            // readable() add it to positions to find pieces.
            size = files.fileSize(selected); offset = files.fileOffset(selected);
            pieceLength = info.pieceLength();
            // The cache reservation is sized from the selected file and the piece count.
            TorrentCache.reserve(appContext, directory, size, info.numPieces());
            video = new File(directory, files.filePath(selected));
            // Every file except the selected one is ignored.
            Priority[] priorities = Priority.array(Priority.IGNORE, files.numFiles());
            priorities[selected] = Priority.NORMAL;
            // The listener is added before the priorities are set, so the FILE_PRIO alert cannot
            // arrive unobserved.
            manager.addListener(priorityListener);
            handle.prioritizeFiles(priorities);
            }

            // Wait until libtorrent reports that the file priorities were applied.
            long fileReadyDeadline = SystemClock.elapsedRealtime() + 10_000L;
            // Waits up to 10 seconds without holding lock, so close() can take lock meanwhile;
            // cancellation is seen through the volatile flag.
            while (!filePrioritiesApplied.get()) {
                checkCancelled();
                if (SystemClock.elapsedRealtime() > fileReadyDeadline) {
                    throw new IOException("Could not select the torrent video file.");
                }
                sleep();
            }

            synchronized (lock) {
                checkCancelled();
                manager.removeListener(priorityListener);
                // All pieces start ignored, so only the windows set by request() are downloaded.
                handle.prioritizePieces(Priority.array(Priority.IGNORE, info.numPieces()));
                // Upload mode is cleared only now, after file and piece filters exist, so nothing
                // outside the window is fetched.
                handle.unsetFlags(TorrentFlags.AUTO_MANAGED.or_(TorrentFlags.STOP_WHEN_READY)
                        .or_(TorrentFlags.UPLOAD_MODE));
                handle.resume();
                request(0);
                timing("Video selected");
            }
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException | LinkageError e) {
            throw new IOException("The torrent engine could not start on this device.", e);
        }
    }

    /**
     * Only the file name, percent-encoded, goes into the URI; the directory is not part of it.
     */
    public String playbackUri() { return "torrent://local/" + Uri.encode(video.getName()); }
    public long length() { return size; }
    public File file() { return video; }

    /**
     * Keeps pieces current to current + aheadPieces, capped at the file's last piece, prioritised
     * with deadlines. With aheadPieces 8 and lastRequested 10, a move to 12 resets pieces 10 and
     * 11, skips 12 to 18 as already set, and sets 19 and 20 with deadlines of 7000 and 8000 ms.
     */
    private void request(long position) {
        int current = TorrentSpec.pieceAt(offset, position, pieceLength);
        // Repeated reads inside the same piece leave priorities and deadlines as they are.
        if (current == lastRequested) return;
        int lastPiece = TorrentSpec.pieceAt(offset, size - 1, pieceLength);
        int end = Math.min(current + aheadPieces, lastPiece);
        if (lastRequested >= 0) {
            int previousEnd = Math.min(lastRequested + aheadPieces, lastPiece);
            // Piece priorities and deadlines are overlapping global requests in
            // libtorrent. Moving a scrub must retract the old far-ahead window
            // instead of letting the previous position keep the swarm thrashing.
            for (int stalePiece = lastRequested; stalePiece <= previousEnd; stalePiece++) {
                // Only pieces of the old window that fall outside the new one are withdrawn;
                // overlapping pieces keep their earlier deadlines.
                if (stalePiece < current || stalePiece > end) {
                    handle.resetPieceDeadline(stalePiece);
                    handle.piecePriority(stalePiece, Priority.IGNORE);
                }
            }
        }
        // Newly requested pieces get deadlines one second apart in playback order.
        for (int piece = current; piece <= end; piece++) {
            // Pieces already inside the previous window are skipped so their deadlines are not
            // pushed later.
            if (lastRequested >= 0 && piece >= lastRequested
                    && piece <= lastRequested + aheadPieces) {
                continue;
            }
            handle.piecePriority(piece, Priority.SEVEN);
            // The current piece gets deadline 0, the next 1000 ms, and so on.
            handle.setPieceDeadline(piece, (piece - current) * 1_000);
        }
        lastRequested = current;
    }

    /**
     * Returns -1 exactly at the end of the file, otherwise a count that stays within both wanted
     * and the current piece. With pieceLength 1000, offset 300 and position 1500, the in-piece
     * offset is 1800 % 1000 = 800, so at most 200 bytes are returned.
     */
    public int readable(long position, int wanted) throws IOException {
        if (position == size) return -1;
        if (position < 0 || position > size) throw new IOException("Seek is outside the video.");
        // The 45-second limit starts again on each call, so it bounds one stall and not the whole
        // playback.
        long deadline = SystemClock.elapsedRealtime() + 45_000L;
        while (true) {
            synchronized (lock) {
                checkCancelled();
                checkError();
                // Called on every poll so a seek moves the window at once; an unchanged piece
                // returns early.
                request(position);
                int piece = TorrentSpec.pieceAt(offset, position, pieceLength);
                report("Buffering torrent");
                if (handle.havePiece(piece)) {
                    if (!firstRead) { firstRead = true; timing("First verified video bytes"); }
                    long available = Math.min(wanted, size - position);
                    int pieceOffset = (int) ((offset + position) % pieceLength);
                    return (int) Math.min(available, pieceLength - pieceOffset);
                }
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new IOException("This source stopped responding. Try another server.");
            }
            sleep();
        }
    }

    private void report(String label) {
        // Throttled to one update per second, measured from the previous update.
        if (progress == null || SystemClock.elapsedRealtime() < nextStatus) return;
        nextStatus = SystemClock.elapsedRealtime() + 1_000L;
        if (handle != null) handle.status();
        progress.update(label);
    }

    private void checkError() throws IOException {
        // Any error code on the torrent's status ends the wait with an IOException.
        if (handle != null && handle.status().errorCode().isError()) {
            throw new IOException("Torrent storage or network error. Try another source.");
        }
    }

    private void checkCancelled() throws IOException {
        // Both close() and a thread interrupt count as cancellation.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Torrent playback stopped.");
        }
    }

    private void sleep() throws IOException {
        try { Thread.sleep(100); }
        catch (InterruptedException interrupted) {
            // The interrupt flag is restored so later checkCancelled calls and callers still see
            // it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Torrent playback stopped.");
        }
    }

    public void close() {
        synchronized (lock) {
            // Only the first call schedules cleanup; setting the flag under lock makes the next
            // checkCancelled in prepare() or readable() throw.
            if (cancelled) return;
            cancelled = true;
        }
        CLEANUP.execute(() -> {
            synchronized (lock) {
                if (manager != null) {
                    // Discovery state is saved before stop because it is taken from the running
                    // session.
                    saveDiscovery();
                    // Stop the session even when no video file was ever
                    // selected or reserved in the disk cache.
                    manager.stop(); manager = null; handle = null;
                }
                // The cache directory is released even when no manager was ever created.
                TorrentCache.release(appContext, directory);
            }
        });
    }

    /** Restores saved discovery state if it is recent enough, otherwise starts fresh. */
    private SessionParams restoreDiscovery(SettingsPack fallbackSettings) {
        synchronized (STATE_LOCK) {
            File state = discoveryState.getBaseFile();
            // State is used only if it is non-empty, at most 1 MiB (1_048_576 bytes) and modified
            // less than seven days ago (604_800_000 ms).
            if (state.length() > 0 && state.length() <= 1_048_576
                    && System.currentTimeMillis() - state.lastModified() < 604_800_000L) {
                try {
                    SessionParams params = new SessionParams(discoveryState.readFully());
                    params.setSettings(fallbackSettings);
                    return params;
                } catch (IOException | RuntimeException ignored) {
                    // An unreadable file is deleted so later sessions start fresh instead of
                    // failing on it again.
                    discoveryState.delete();
                }
            }
            return new SessionParams(fallbackSettings);
        }
    }

    /** Saves discovery state; a failed write leaves the previous file in place. */
    private void saveDiscovery() {
        // A session with no DHT nodes does not overwrite earlier saved state.
        if (manager == null || manager.dhtNodes() <= 0) return;
        synchronized (STATE_LOCK) {
            FileOutputStream output = null;
            try {
                byte[] state = manager.saveState();
                // State over 1 MiB is not written, matching the size limit that restoreDiscovery
                // reads.
                if (state == null || state.length > 1_048_576) return;
                output = discoveryState.startWrite();
                // finishWrite replaces the file in one step; failWrite at 630 discards the partial
                // write and keeps the old file.
                output.write(state); discoveryState.finishWrite(output);
            } catch (IOException | RuntimeException ignored) {
                if (output != null) discoveryState.failWrite(output);
            }
        }
    }
}
