// Stand-in for jlibtorrent 2.x (not served here): the session, with a local seed folder in place of the swarm.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The swarm is the seed folder named by the system property {@value #SEEDS_PROPERTY} (read on each
 * lookup). Each entry of that folder is one seed: a file is a single-file torrent named after it, a
 * folder a multi-file torrent named after it holding every file below it; entries whose name starts
 * with '.' are skipped. TorrentInfo says how a seed's info hash is computed (pieces of 16 KiB).
 * <p>
 * download(magnet, dir, flags) adds the torrent of the magnet's btih (40 hex digits). If a seed has
 * that info hash the metadata is there at once; otherwise the torrent stays without metadata until a
 * forced announce finds a seed. Files are saved as libtorrent does: dir/name, or dir/name/path.
 * <p>
 * One thread per running session fetches pieces: those with a priority above IGNORE, of torrents not
 * in upload mode and not paused, earliest deadline first, then highest priority, then lowest index.
 * Each piece is read from the seed, checked against its SHA-1 and written into the files whose
 * priority is not IGNORE; havePiece is then true. Pieces already under the save path when the
 * metadata arrives count as had if they match their hash. The same thread delivers alerts (FILE_PRIO
 * after prioritizeFiles) to the listeners whose types() include them.
 * <p>
 * The seed folder counts as the one DHT node: dhtNodes() is 1 while the session runs with DHT
 * enabled and the folder exists. Settings are held; saveState() writes them in a form that
 * SessionParams(byte[]) reads back.
 */
public final class SessionManager {
    public static final String SEEDS_PROPERTY = "rentalin.torrent.seeds";

    final Object lock = new Object();
    private final Map<Sha1Hash, TorrentHandle> torrents = new LinkedHashMap<>();
    private final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Alert<?>> alerts = new ArrayList<>();
    private SettingsPack settings = new SettingsPack();
    private Thread worker;

    public SessionManager() {}

    public void start(SessionParams params) {
        synchronized (lock) {
            if (worker != null) return;
            settings = params.getSettings().copy();
            worker = new Thread(this::work, "jlibtorrent-stand-in");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Removes every torrent (their handles turn invalid) and waits for a piece being written. */
    public void stop() {
        Thread stopped;
        synchronized (lock) {
            stopped = worker;
            worker = null;
            for (TorrentHandle handle : torrents.values()) handle.invalidate();
            torrents.clear();
            alerts.clear();
            lock.notifyAll();
        }
        if (stopped != null && stopped != Thread.currentThread()) {
            try {
                stopped.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Adds the magnet's torrent, saved under dir, unless the session already has it. */
    public void download(String magnet, File dir, TorrentFlags flags) {
        Sha1Hash hash = infoHash(magnet);
        TorrentHandle handle = new TorrentHandle(this, hash, dir, flags);
        synchronized (lock) {
            if (worker == null) throw new IllegalStateException("The session is not running.");
            if (torrents.containsKey(hash)) return;
            torrents.put(hash, handle);
        }
        announce(handle);
    }

    /** The session's torrent with this info hash, or null. */
    public TorrentHandle find(Sha1Hash hash) {
        synchronized (lock) { return torrents.get(hash); }
    }

    public void addListener(AlertListener listener) { listeners.add(listener); }
    public void removeListener(AlertListener listener) { listeners.remove(listener); }

    public void applySettings(SettingsPack settings) {
        synchronized (lock) { this.settings = settings.copy(); }
    }

    /**
     * Unlike jlibtorrent, which reports the node count of the session's DHT from its stats, this
     * stub never returns more than 1 and needs no network.
     */
    public long dhtNodes() {
        synchronized (lock) {
            if (worker == null || !settings.enableDht()) return 0;
        }
        String folder = System.getProperty(SEEDS_PROPERTY);
        return folder != null && new File(folder).isDirectory() ? 1 : 0;
    }

    public byte[] saveState() {
        synchronized (lock) { return SessionParams.state(settings); }
    }

    /** Looks for the torrent's seed while it has no metadata. */
    void announce(TorrentHandle handle) {
        if (handle.hasMetadata()) return;
        TorrentInfo info = findSeed(handle.hash);
        if (info != null) handle.attach(info, handle.present(info));
    }

    void post(Alert<?> alert) {
        synchronized (lock) {
            if (worker == null) return;
            alerts.add(alert);
            lock.notifyAll();
        }
    }

    private static TorrentInfo findSeed(Sha1Hash hash) {
        String folder = System.getProperty(SEEDS_PROPERTY);
        File[] seeds = folder == null ? null : new File(folder).listFiles();
        if (seeds == null) return null;
        Arrays.sort(seeds);
        for (File seed : seeds) {
            if (seed.getName().startsWith(".")) continue;
            try {
                TorrentInfo info = TorrentInfo.fromSeed(seed);
                if (info.hash.equals(hash)) return info;
            } catch (IOException | UncheckedIOException unreadable) {
                // An unreadable seed is skipped.
            }
        }
        return null;
    }

    private static Sha1Hash infoHash(String magnet) {
        if (magnet != null && magnet.startsWith("magnet:?")) {
            for (String part : magnet.substring(8).split("&")) {
                String[] keyValue = part.split("=", 2);
                if (keyValue.length < 2 || !keyValue[0].equals("xt")) continue;
                String value = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                if (value.regionMatches(true, 0, "urn:btih:", 0, 9)) return new Sha1Hash(value.substring(9));
            }
        }
        throw new IllegalArgumentException("No BitTorrent v1 info hash in " + magnet);
    }

    private void work() {
        Thread self = Thread.currentThread();
        while (true) {
            List<Alert<?>> delivered;
            TorrentHandle fetching = null;
            int piece = -1;
            synchronized (lock) {
                while (true) {
                    if (worker != self) return;
                    if (!alerts.isEmpty()) break;
                    for (TorrentHandle handle : torrents.values()) {
                        piece = handle.nextPiece();
                        if (piece >= 0) { fetching = handle; break; }
                    }
                    if (fetching != null) break;
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                delivered = new ArrayList<>(alerts);
                alerts.clear();
            }
            for (Alert<?> alert : delivered) {
                for (AlertListener listener : listeners) {
                    int[] types = listener.types();
                    if (types != null && Arrays.stream(types).noneMatch(t -> t == alert.type().swig())) continue;
                    try {
                        listener.alert(alert);
                    } catch (RuntimeException ignored) {
                        // A failing listener does not stop the session.
                    }
                }
            }
            if (fetching != null) fetching.fetch(piece);
        }
    }
}
