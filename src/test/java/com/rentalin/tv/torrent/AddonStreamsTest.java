/*
 * Tests how add-on stream answers become playable sources, and how manifest URLs and magnets are
 * validated. AddonProtocol.parse labels each source with the add-on's name and id.
 * AddonRepository.parseStreams takes a flag that decides whether default trackers are added.
 * TorrentSpec then reads a generated magnet back into hash and file index.
 */
package com.rentalin.tv.torrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddonStreamsTest {
    private static final String HASH = "0123456789abcdef0123456789abcdef01234567";
    private final TorrentPreferences.Addon addon =
            new TorrentPreferences.Addon("a1", "https://addon.example/x/manifest.json", "Foo", "1.0", "");

    @Test
    public void streamsBecomeTaggedMagnetsAndDirectLinks() throws Exception {
        // Of six streams three are kept. The uppercase hash with file 2 becomes a magnet, and the
        // https url and the ytId become links. The repeat of the same hash and index, the negative
        // fileIdx and the ftp url are dropped.
        JSONObject body = new JSONObject("{\"streams\":["
                + "{\"name\":\"1080p\",\"infoHash\":\"" + HASH.toUpperCase() + "\",\"fileIdx\":2,\"sources\":[\"tracker:udp://t.example:80/announce\",\"dht:" + HASH + "\"]},"
                + "{\"name\":\"dup\",\"infoHash\":\"" + HASH + "\",\"fileIdx\":2},"
                + "{\"name\":\"bad index\",\"infoHash\":\"" + HASH + "\",\"fileIdx\":-1},"
                + "{\"name\":\"Foo HD\",\"url\":\"https://cdn.example/v.mp4\"},"
                + "{\"ytId\":\"abc d\"},"
                + "{\"name\":\"no link\",\"url\":\"ftp://cdn.example/v.mp4\"}]}");
        List<AddonRepository.Source> sources = AddonProtocol.parse(addon, body);

        assertEquals(3, sources.size());
        // Only the tracker: entry of sources becomes a URL-encoded tr parameter; the dht: entry
        // adds nothing to the magnet.
        assertEquals("Foo · 1080p", sources.get(0).title);
        assertEquals("magnet:?xt=urn:btih:" + HASH.toUpperCase() + "&x.file=2&tr=udp%3A%2F%2Ft.example%3A80%2Fannounce", sources.get(0).magnet);
        assertEquals("a1", sources.get(0).addonId);
        assertEquals("Foo HD", sources.get(1).title);
        assertEquals("https://cdn.example/v.mp4", sources.get(1).magnet);
        // The ytId is percent-encoded into a watch URL, so its space becomes %20.
        assertEquals("https://www.youtube.com/watch?v=abc%20d", sources.get(2).magnet);

        // TorrentSpec lowercases the hash, takes the file index from x.file and keeps a magnet
        // with x.file removed.
        TorrentSpec spec = new TorrentSpec(sources.get(0).magnet);
        assertEquals(HASH, spec.hash);
        assertEquals(2, spec.fileIndex);
        assertEquals("magnet:?xt=urn:btih:" + HASH.toUpperCase() + "&tr=udp%3A%2F%2Ft.example%3A80%2Fannounce", spec.magnet);
    }

    @Test
    public void defaultTrackersOnlyForTheKnownHostWithoutSources() throws Exception {
        JSONObject body = new JSONObject("{\"streams\":[{\"infoHash\":\"" + HASH + "\"},"
                + "{\"infoHash\":\"" + HASH.replace('0', 'f') + "\",\"sources\":[]}]}");
        // With true, a stream with no sources field gets default trackers, but one with an
        // explicit empty sources list gets none; with false neither gets them.
        List<AddonRepository.Source> sources = AddonRepository.parseStreams(body, true);
        assertTrue(sources.get(0).magnet.contains("&tr="));
        assertEquals("magnet:?xt=urn:btih:" + HASH.replace('0', 'f'), sources.get(1).magnet);
        assertEquals("magnet:?xt=urn:btih:" + HASH, AddonRepository.parseStreams(body, false).get(0).magnet);
        // A body without a streams array is an IOException, here through the one-argument
        // overload.
        assertThrows(IOException.class, () -> AddonRepository.parseStreams(new JSONObject("{}")));
    }

    @Test
    public void onlyHttpsManifestUrlsAndVersionOneMagnetsAreAccepted() throws Exception {
        // Surrounding spaces are trimmed and the stremio scheme is rewritten to https.
        assertEquals("https://a.example/manifest.json", AddonRepository.normalize(" stremio://a.example/manifest.json "));
        // Plain http, a query string, user info in the authority and a path not ending in
        // manifest.json are all rejected.
        for (String url : new String[] {"http://a.example/manifest.json", "https://a.example/manifest.json?x=1",
                "https://u@a.example/manifest.json", "https://a.example/other.json"}) {
            assertThrows(url, IOException.class, () -> AddonRepository.normalize(url));
        }
        // A three-character btih hash and a negative x.file are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new TorrentSpec("magnet:?xt=urn:btih:abc"));
        assertThrows(IllegalArgumentException.class, () -> new TorrentSpec("magnet:?xt=urn:btih:" + HASH + "&x.file=-2"));
    }
}
