/*
 * Checks that SubtitleFile.load fetches a subtitle, detects its charset, takes the .srt out of a
 * zip and writes UTF-8 SubRip into the cache directory. Bad URLs and HTTP errors must surface as
 * IOExceptions with fixed messages.
 */
package com.rentalin.tv.torrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rentalin.tv.stubs.StandIns;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubtitleFileTest {
    private static final String CDN = "https://cdn.example/subs/harbor-lights.";
    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "subtitles");

    @Before
    public void start() throws Exception { StandIns.start(); }

    /**
     * Every successful load must yield SubRip MIME and a .srt file name; the helper returns the
     * written text for content checks.
     */
    private String load(String url) throws IOException {
        SubtitleFile file = SubtitleFile.load(url, dir);
        assertEquals("application/x-subrip", file.mime);
        assertTrue(file.file.getName().endsWith(".srt"));
        return new String(Files.readAllBytes(file.file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void textComesOutAsRenumberedUtf8Srt() throws Exception {
        // windows-1252 named in Content-Type; cues renumbered, short milliseconds padded, the block without timing dropped.
        assertEquals("1\n00:00:01,500 --> 00:00:03,250\nDéjà la marée monte.\n\n2\n00:00:04,000 --> 00:00:06,000\nÇa suffit, garçon.",
                load(CDN + "fr.srt").trim());
        // UTF-16 known only from its byte order mark.
        assertTrue(load(CDN + "de.srt").trim().endsWith("\nGenug, Junge. Schön."));
        // The .srt inside a zip whose first entry is a readme.
        assertTrue(load(CDN + "en.zip").startsWith("1\n00:00:01,000 --> 00:00:03,000\nThe tide is coming in."));
    }

    @Test
    public void localProxyUrlsAreUnwrappedAndOtherUrlsMustAnswer() throws Exception {
        // A loopback address on port 11470 carrying the real URL in its from parameter is
        // unwrapped, so the wrapped URL is what gets fetched.
        String proxied = "http://127.0.0.1:11470/subtitles.vtt?from=" + URLEncoder.encode(CDN + "fr.srt", "UTF-8");
        assertTrue(load(proxied).contains("Déjà la marée monte."));
        // An ftp URL fails with a fixed message, while a missing file reports the provider's HTTP
        // status.
        assertEquals("Unsupported subtitle URL",
                assertThrows(IOException.class, () -> SubtitleFile.load("ftp://cdn.example/subs/harbor-lights.de.srt", dir)).getMessage());
        assertEquals("Subtitle provider returned HTTP 404",
                assertThrows(IOException.class, () -> SubtitleFile.load(CDN + "es.srt", dir)).getMessage());
    }
}
