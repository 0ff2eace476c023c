/*
 * Runs real jlibtorrent sessions against a torrent built in a temporary folder, testing magnet
 * handling, file choice, streaming reads and cleanup. seed writes the files, computes the v1 info
 * hash itself and puts the folder in SessionManager.SEEDS_PROPERTY. tearDown stops the engine,
 * waits until no session is active and clears that property, so each test starts fresh. Progress
 * callbacks advance Robolectric's clock so time limits inside prepare are reached without real
 * waiting.
 */
package com.rentalin.tv.torrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import com.frostwire.jlibtorrent.SessionManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TorrentStreamTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by seed with a pattern rather than zeros, so a read from a wrong offset fails the
     * byte comparison.
     */
    private final byte[] movie = new byte[300_000];

    @After
    public void tearDown() throws Exception {
        TorrentEngine.stop();
        await(() -> !TorrentSession.hasActiveSession());
        // Cleared only after the session is gone, so the next test starts without this seed
        // folder.
        System.clearProperty(SessionManager.SEEDS_PROPERTY);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Seeds a folder torrent "Show" (a note, the movie and a smaller sample video) and returns its info hash. */
    private String seed() throws Exception {
        // i >> 14 increases every 16384 bytes, so pieces of the movie differ from each other
        // rather than repeating the same pattern.
        for (int i = 0; i < movie.length; i++) movie[i] = (byte) (i * 7 + (i >> 14));
        // TreeMap keeps names sorted, the order used both in the file list and for the
        // concatenated bytes, so the note is file 0, the movie 1 and the sample 2.
        Map<String, byte[]> files = new TreeMap<>(Map.of("info.nfo", new byte[1000], "movie.mp4", movie,
                "sample.mkv", Arrays.copyOf(movie, 40_000)));
        File seeds = temp.newFolder("seeds"), show = new File(seeds, "Show");
        assertTrue(show.mkdir());
        // BitTorrent v1: SHA-1 of the bencoded info dictionary, keys sorted, 16 KiB pieces over all files in order.
        ByteArrayOutputStream all = new ByteArrayOutputStream(), pieces = new ByteArrayOutputStream();
        StringBuilder list = new StringBuilder("l");
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(show, file.getKey()).toPath(), file.getValue());
            all.write(file.getValue());
            // Each entry is a bencoded dictionary with length then path, keys in sorted order, the
            // path being a one-element list of the file name.
            list.append("d6:lengthi").append(file.getValue().length).append("e4:pathl")
                    .append(file.getKey().length()).append(':').append(file.getKey()).append("ee");
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] bytes = all.toByteArray();
        // Pieces run across file boundaries: 341000 bytes make 20 full pieces and a last one of
        // 13320 bytes, 21 hashes in all.
        for (int at = 0; at < bytes.length; at += 16384) {
            pieces.write(sha1.digest(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 16384))));
        }
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        // The keys files, name, piece length and pieces already appear in sorted order, which the
        // hash depends on.
        info.write(("d5:files" + list + "e4:name4:Show12:piece lengthi16384e6:pieces" + pieces.size() + ":")
                .getBytes(StandardCharsets.US_ASCII));
        pieces.writeTo(info);
        info.write('e');
        System.setProperty(SessionManager.SEEDS_PROPERTY, seeds.getPath());
        // The info hash is the SHA-1 of exactly these bytes, returned as lowercase hex.
        return HexFormat.of().formatHex(sha1.digest(info.toByteArray()));
    }

    @Test
    public void magnetStreamsTheLargestVideoThroughTheWarmEngine() throws Exception {
        // As TorrentPlaybackService.onStartCommand does (the service is outside the build until MainActivity is in).
        TorrentEngine.start(context);
        // The engine must report Ready before the torrent is seeded and prepared.
        await(() -> "Ready".equals(TorrentEngine.status()));
        String hash = seed();
        TorrentSession session = new TorrentSession(context);
        List<String> labels = new ArrayList<>();
        // Each report moves Robolectric's clock 1 s, so a stalled transfer meets the code's deadlines instead of hanging.
        session.prepare(new TorrentSpec("magnet:?xt=urn:btih:" + hash.toUpperCase() + "&dn=Show"), false,
                label -> { labels.add(label); ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); });
        assertEquals("Finding peers and loading torrent details", labels.get(0));
        assertEquals(movie.length, session.length());
        assertEquals("torrent://local/movie.mp4", session.playbackUri());

        AddonDataSource source = new AddonDataSource(session);
        // An unbounded DataSpec opens to the full length, and reading in 64 KiB chunks until end
        // of input must give the movie byte for byte.
        assertEquals(movie.length, source.open(new DataSpec(Uri.parse(session.playbackUri()))));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) read.write(buffer, 0, n);
        source.close();
        assertArrayEquals(movie, read.toByteArray());
        // Only the chosen file is downloaded, so the sample never appears beside it.
        assertFalse(new File(session.file().getParentFile(), "sample.mkv").exists());

        session.close();
        // After close, reads fail with InterruptedIOException, and the downloaded file is gone
        // once the session ends.
        assertThrows(InterruptedIOException.class, () -> session.readable(0, 1));
        await(() -> !TorrentSession.hasActiveSession());
        assertFalse(session.file().exists());
    }

    @Test
    public void ambiguousNonVideoAndUnseededTorrentsAreRefused() throws Exception {
        String hash = seed();
        TorrentSession episode = new TorrentSession(context);
        // Passing true without x.file is refused, because the file to play must then be named.
        IOException ambiguous = assertThrows(IOException.class,
                () -> episode.prepare(new TorrentSpec("magnet:?xt=urn:btih:" + hash), true, null));
        assertTrue(ambiguous.getMessage().contains("must specify its file index"));
        episode.close();

        TorrentSession note = new TorrentSession(context);
        IOException notVideo = assertThrows(IOException.class,
                () -> note.prepare(new TorrentSpec("magnet:?xt=urn:btih:" + hash + "&x.file=0"), false, null));
        assertTrue(notVideo.getMessage().contains("no supported video"));
        note.close();

        // SystemClock is Robolectric's: each progress report moves it 20 s, so the 60 s metadata wait ends quickly.
        TorrentSession missing = new TorrentSession(context);
        // No seed exists for this hash, so metadata never arrives; the 20 s per report lets the 60
        // s wait run out after a few reports.
        IOException unseeded = assertThrows(IOException.class, () -> missing.prepare(
                new TorrentSpec("magnet:?xt=urn:btih:" + "0".repeat(40)), false,
                label -> ShadowSystemClock.advanceBy(Duration.ofSeconds(20))));
        assertEquals("This source is not responding. Try another server.", unseeded.getMessage());
        missing.close();
    }
}
