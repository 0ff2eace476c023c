/*
 * Tests PhantomStreamPlayerView on its own in a bare activity. The first test builds a short
 * Matroska file in memory and places it in the seed folder named by a system property. It then
 * computes the single-file torrent's info hash, plays the file as a magnet link with add-on
 * subtitles, and checks the tracks, the length, the notification service and the session shutdown.
 * The second test plays two direct sources whose first one fails and reads the Sources dialog's
 * rows. until steps both Robolectric's clock and real time so the player's threads progress, and
 * whenPlaying waits for the player and fires once.
 */
package com.rentalin.tv.player

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import com.frostwire.jlibtorrent.SessionManager
import com.rentalin.tv.R
import com.rentalin.tv.data.SourceLink
import com.rentalin.tv.data.SubtitleUi
import com.rentalin.tv.stubs.StandIns
import com.rentalin.tv.torrent.TorrentSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** PhantomStreamPlayerView on its own in an activity: a torrent source, and falling back from a failing source. */
@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    @get:Rule
    val temp = TemporaryFolder()
    private val activity = Robolectric.setupActivity(Activity::class.java)
    /**
     * Set as the content view so the view is attached to a window.
     */
    private val view = PhantomStreamPlayerView(activity).also(activity::setContentView)

    @Before
    fun start() = StandIns.start()

    @After
    fun stop() {
        // Released after each test so no player or torrent session carries into the next; the seed
        // folder property is cleared as well.
        view.release()
        System.clearProperty(SessionManager.SEEDS_PROPERTY)
    }

    /** Runs the main looper in 20 ms steps of Robolectric's clock (the player's threads follow it) until done. */
    private fun until(done: () -> Boolean) {
        // The deadline is 30 s of wall time.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // A short real sleep lets background threads run between clock steps.
            Thread.sleep(5)
        }
    }

    /** Calls then once, on the main thread, when the view's player starts playing. */
    private fun whenPlaying(then: (Player) -> Unit) {
        until { view.player != null }
        val player = view.player!!
        var called = false
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // called guards against a second start, for example after buffering, running then
                // again.
                if (isPlaying && !called) { called = true; then(player) }
            }
        })
        until { called }
    }

    /** A Matroska file of one PCM audio track (16-bit mono, 8 kHz), one block a second. */
    private fun matroska(seconds: Int): ByteArray {
        // Builds one element: the id's bytes without leading zeros, an 8-byte size, then the
        // concatenated body.
        fun element(id: Long, vararg body: ByteArray): ByteArray {
            val data = body.fold(ByteArray(0), ByteArray::plus)
            // For example, an id of 0xA3 keeps the single byte A3, and a body of 5 bytes gets the
            // size bytes 01 00 00 00 00 00 00 05.
            val idBytes = ByteBuffer.allocate(8).putLong(id).array().dropWhile { it == 0.toByte() }.toByteArray()
            // Sizes as 8-byte EBML integers: 0x01 then seven bytes.
            return idBytes + ByteBuffer.allocate(8).putLong(data.size.toLong() or (1L shl 56)).array() + data
        }
        // Unsigned values and doubles are written as 8 big-endian bytes.
        fun uint(value: Long) = ByteBuffer.allocate(8).putLong(value).array()
        fun float(value: Double) = ByteBuffer.allocate(8).putDouble(value).array()
        // One block per second. Its relative timecode is second*1000 split into a high and a low
        // byte: second 3 gives 3000, so the bytes are 0x0B and 0xB8.
        val blocks = (0 until seconds).map { second ->
            val pcm = ByteBuffer.allocate(16_000).order(ByteOrder.LITTLE_ENDIAN)
            // 8,000 16-bit samples fill the 16,000 bytes of one second at 8 kHz mono; the 440 Hz
            // sine with an amplitude of 8,000 stays within Short range.
            repeat(8000) { pcm.putShort((Math.sin(2 * Math.PI * 440 * it / 8000) * 8000).toInt().toShort()) }
            // Track 1, timecode (ms) relative to the cluster, keyframe flag.
            element(0xA3, byteArrayOf(0x81.toByte(), (second * 1000 shr 8).toByte(), (second * 1000).toByte(), 0x80.toByte()), pcm.array())
        }
        // The duration written is seconds*1000.0, matching one block per second, so a 10-second
        // file reports 10,000 ms.
        return element(0x1A45DFA3, element(0x4282, "matroska".toByteArray())) + element(0x18538067,
            element(0x1549A966, element(0x2AD7B1, uint(1_000_000)), element(0x4489, float(seconds * 1000.0))),
            element(0x1654AE6B, element(0xAE, element(0xD7, uint(1)), element(0x73C5, uint(1)), element(0x83, uint(2)),
                element(0x86, "A_PCM/INT/LIT".toByteArray()), element(0xE1, element(0xB5, float(8000.0)), element(0x9F, uint(1)), element(0x6264, uint(16))))),
            element(0x1F43B675, element(0xE7, uint(0)), *blocks.toTypedArray()))
    }

    @Test
    fun torrentFromTheSeedPlaysThroughTheView() {
        // Ten seconds of audio, so the player later reports 10,000 ms.
        val movie = matroska(10)
        val seeds = temp.newFolder("seeds")
        File(seeds, "Tone.mkv").writeBytes(movie)
        // The session serves seed files from this folder; stop clears the property again.
        System.setProperty(SessionManager.SEEDS_PROPERTY, seeds.path)
        // A single-file torrent: the info hash is the SHA-1 of its bencoded info dictionary (16 KiB pieces).
        val sha1 = MessageDigest.getInstance("SHA-1")
        val info = ByteArrayOutputStream()
        // Pieces are 16,384 bytes, the last one possibly shorter. Each SHA-1 digest is 20 bytes,
        // hence pieces.size * 20 as the length of the pieces string.
        val pieces = (movie.indices step 16384).map { sha1.digest(movie.copyOfRange(it, minOf(movie.size, it + 16384))) }
        // Bencoded dictionary keys are written in sorted order: length, name, piece length,
        // pieces.
        info.write("d6:lengthi${movie.size}e4:name8:Tone.mkv12:piece lengthi16384e6:pieces${pieces.size * 20}:".toByteArray())
        pieces.forEach(info::write)
        // The final e closes the dictionary, so the hash covers exactly the bencoded info.
        info.write('e'.code)
        // The hex form of the info hash goes into the magnet link.
        val hash = HexFormat.of().formatHex(sha1.digest(info.toByteArray()))

        view.title = "Tone"
        view.play(listOf(SourceLink("Seed", "magnet:?xt=urn:btih:$hash&dn=Tone.mkv")))
        // An add-on's subtitles arrive while the torrent prepares.
        view.setAddonSubtitles(listOf(SubtitleUi("https://cdn.example/subs/harbor-lights.en.srt", "eng", "Example Films · eng")), true)
        var format: androidx.media3.common.Format? = null
        var subtitles: List<String?> = emptyList()
        // Tracks are read inside the callback, on the main thread, while playback is running.
        whenPlaying { player ->
            format = player.currentTracks.groups.single { it.type == C.TRACK_TYPE_AUDIO }.getTrackFormat(0)
            subtitles = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }.map { it.getTrackFormat(0).label }
        }
        assertEquals(listOf("Example Films · eng"), subtitles)
        // The track and its length come from the seed's bytes, read through the torrent session.
        assertEquals(listOf(MimeTypes.AUDIO_RAW, 8000, 1), listOf(format!!.sampleMimeType, format!!.sampleRate, format!!.channelCount))
        assertEquals(10_000L, view.player!!.duration)
        // The torrent notification service was started for this playback, titled after it.
        assertEquals("Tone", shadowOf(activity).nextStartedService.getStringExtra("title"))
        assertEquals(true, TorrentSession.hasActiveSession())
        view.release()
        // The session ends after release, so the test waits for it to close.
        until { !TorrentSession.hasActiveSession() }
    }

    @Test
    fun failingSourceFallsBackToTheNextAndTheSourcesDialogSaysSo() {
        view.play(listOf(
            SourceLink("Old mirror", "https://media.example/files/last-signal-old.wav", direct = true),
            SourceLink("Tone", "https://media.example/files/last-signal.wav", direct = true),
        ))
        val rows = mutableListOf<String>()
        // The viewer opens Sources as soon as the second source plays.
        whenPlaying {
            view.findViewById<View>(R.id.phantom_sources)!!.performClick()
            // Collects every TextView's text in the dialog depth first, so each source name is
            // followed by its status.
            fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString()) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
            rows += texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        }
        // Takes the two texts starting at each name: the name and its status.
        assertEquals(listOf("Old mirror", "Failed"), rows.subList(rows.indexOf("Old mirror"), rows.indexOf("Old mirror") + 2))
        assertEquals(listOf("Tone", "Playing"), rows.subList(rows.indexOf("Tone"), rows.indexOf("Tone") + 2))
        // 30,000 ms is the length of the second file, so the second file is the one loaded, not
        // the failing first.
        assertEquals(30_000L, view.player!!.duration)
    }
}
