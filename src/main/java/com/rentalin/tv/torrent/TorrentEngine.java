package com.rentalin.tv.torrent;

import android.content.Context;
import android.util.AtomicFile;

import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds at most one pre-started SessionManager so a playback session can take it without waiting
 * for startup. Every change to ready and enabled happens under the class lock.
 */
public final class TorrentEngine {
    /**
     * One thread runs warm-ups and stops in submission order, so a queued stop finishes before a
     * later warm-up begins.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static SessionManager ready;
    private static boolean enabled;
    private static volatile String status = "Starting";

    public static String status() { return status; }

    public static synchronized void start(Context c) {
        enabled = true;
        Context app = c.getApplicationContext();
        worker.execute(() -> warm(app));
    }

    /**
     * Returns early once stop() has disabled warming or a manager is already held, so at most one
     * warm manager exists. The session starts outside the class lock, so start(), stop() and
     * acquire() do not wait for it.
     */
    private static void warm(Context app) {
        synchronized (TorrentEngine.class) { if (!enabled || ready != null) return; }
        SessionManager manager = new SessionManager();
        try {
            SettingsPack head = new SettingsPack()
                    .connectionsLimit(80).activeDownloads(1).activeSeeds(0)
                    .listenInterfaces("0.0.0.0:0,[::]:0");
            head.setEnableDht(true);
            SessionParams params = new SessionParams(head);
            File state = new File(app.getCacheDir(), "torrent-discovery-state");
            // Only state files of 1 byte to 1 MiB are read; an empty or larger file leaves the
            // default params.
            if (state.length() > 0 && state.length() <= 1_048_576) {
                try {
                    params = new SessionParams(new AtomicFile(state).readFully());
                    // Restored state may carry other settings, so head is applied again. If
                    // reading fails, the default params built from head are kept.
                    try { params.setSettings(head); } catch (RuntimeException ignored) {}
                } catch (Exception ignored) {}
            }
            params.setPosixDiskIO();
            manager.start(params);
            synchronized (TorrentEngine.class) {
                // stop() or acquire() may have run meanwhile; the manager is kept only if still wanted.
                if (enabled && ready == null) { ready = manager; status = "Ready"; return; }
            }
            manager.stop();
        } catch (RuntimeException | LinkageError ignored) {
            manager.stop();
            status = "Unavailable on this device";
        }
    }

    /**
     * Hands the warm manager to exactly one caller by clearing ready, or starts a fresh session
     * with params when none is warm. A replacement warm-up is queued while enabled. A fresh
     * session starts outside the class lock, as in warm().
     */
    static SessionManager acquire(Context app, SessionParams params) {
        SessionManager manager;
        synchronized (TorrentEngine.class) { manager = ready; ready = null; }
        if (manager == null) {
            manager = new SessionManager();
            manager.start(params);
        } else {
            // A warm manager keeps its running state; only the settings part of params is applied
            // to it.
            manager.applySettings(params.getSettings());
        }
        synchronized (TorrentEngine.class) { if (enabled) worker.execute(() -> warm(app)); }
        return manager;
    }

    /**
     * The warm manager is stopped on the worker, after any queued warm-up. Managers already handed
     * out by acquire() are not stopped here.
     */
    public static synchronized void stop() {
        enabled = false;
        SessionManager manager = ready;
        ready = null;
        status = "Stopped";
        if (manager != null) worker.execute(manager::stop);
    }
}
