/*
 * Exercises TvAccountRepository's watch-history sync against users/{uid}/watch_history in
 * Firestore: uploading PlaybackProgressUi, receiving snapshots written by other devices, clearing,
 * and resolving conflicts. Each test signs up a fresh account and keeps the collection reference;
 * assertions read documents from the server. Documents are keyed by media type and id, with season
 * and episode added for episodes. The later updatedAt wins, except that a completed flag once set
 * stays set. The last test checks how HistorySyncFailure turns exceptions into messages for the
 * screen.
 */
package com.rentalin.tv.data

import android.os.Looper
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Source
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchProgressSyncTest {
    private val repository = TvAccountRepository()
    private lateinit var history: CollectionReference
    private val matrix = MediaItemUi(603, "The Matrix", "", "/matrix.jpg", null, "1999-03-31", 8.2, MediaType.Movie)
    /**
     * A position of 1,000,000 ms out of 8,000,000 gives an uploaded progress of 0.125. The fixed
     * updatedAt of 1,000 lets the tests stamp writes older or newer than it.
     */
    private val watching = PlaybackProgressUi("movie_603", matrix, 1_000_000, 8_000_000, updatedAt = 1_000)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Source.SERVER bypasses the local cache, so the test sees what was really stored.
     */
    private fun stored(key: String) = history.document(key).get(Source.SERVER).result

    @Before
    fun signIn() = runBlocking {
        val user = repository.createAccount("Ana", "viewer${System.nanoTime()}@example.com", "secret1")
        history = FirebaseFirestore.getInstance().collection("users").document(user.uid).collection("watch_history")
    }

    @After
    fun signOut() {
        repository.signOut()
        idle()
    }

    @Test
    fun progressGoesToTheCloudComesBackFromOtherDevicesAndIsCleared() = runBlocking {
        val seen = mutableListOf<Pair<List<PlaybackProgressUi>, Boolean>>()
        // The callback receives each snapshot's items with a confirmed flag, and an error fails
        // the test. The returned registration is removed at the end.
        val listener = repository.observeProgressSnapshots({ items, confirmed -> seen += items to confirmed }, { fail("$it") })!!
        repository.syncProgress(watching)
        val uploaded = stored("movie_603")
        // The TV writes tmdbId as a string, progress as position over duration, and source as
        // "tv".
        assertEquals(listOf("movie", "603", "The Matrix", 1_000_000L, 0.125, false, 1_000L, "tv"),
            listOf("mediaType", "tmdbId", "title", "positionMs", "progress", "completed", "updatedAt", "source").map(uploaded::get))
        // Another device (the phone app) writes an episode.
        history.document("tv_1399_s2_e5").set(mapOf("mediaType" to "tv", "tmdbId" to "1399", "title" to "Thrones", "season" to "2",
            "episode" to "5", "positionMs" to 60_000, "durationMs" to 3_000_000, "progress" to 0.02, "updatedAt" to 2_000L, "source" to "phone"))
        idle()
        val (items, confirmed) = seen.last()
        assertTrue(confirmed)
        // Here the order is newest updatedAt first: the episode at 2,000 comes before the film at
        // 1,000.
        assertEquals(listOf("tv_1399_s2_e5", "movie_603"), items.map { it.key })
        // String fields from the phone are parsed: tmdbId "1399" to 1399, season "2" and episode
        // "5" to numbers, and positionMs is widened to Long.
        assertEquals(listOf<Any?>(MediaType.Tv, 1399, 2, 5, 60_000L), items[0].let { listOf(it.item.mediaType, it.item.id, it.seasonNumber, it.episodeNumber, it.positionMs) })
        // Clearing marks the document deleted rather than removing it, so the snapshot still
        // carries the item with deleted set.
        repository.clearProgress(watching)
        idle()
        assertTrue(seen.last().first.single { it.key == "movie_603" }.deleted)
        assertEquals(true, stored("movie_603").get("deleted"))
        listener.remove()
    }

    @Test
    fun newerUpdateWinsCompletionIsKeptAndAddonKeysRedirect() = runBlocking {
        // Another device finished the film at time 1000.
        history.document("movie_603").set(mapOf("mediaType" to "movie", "tmdbId" to "603", "title" to "The Matrix",
            "positionMs" to 7_900_000L, "durationMs" to 8_000_000L, "progress" to 0.99, "completed" to true, "updatedAt" to 1_000L))
        // An older position from this TV loses.
        repository.syncProgress(watching.copy(updatedAt = 500))
        // The remote write at 1,000 outranks this TV's 500, so its 7,900,000 ms position stays.
        assertEquals(7_900_000L, stored("movie_603").get("positionMs"))
        // A newer rewatch wins, and the film stays completed.
        repository.syncProgress(watching.copy(updatedAt = 2_000))
        // At 2,000 the TV's position wins, but completed stays true from the earlier finish.
        assertEquals(listOf<Any?>(1_000_000L, true, 2_000L), listOf("positionMs", "completed", "updatedAt").map(stored("movie_603")::get))

        // An add-on title whose TMDB id is known is stored under that id; its old key becomes a redirect.
        val addon = MediaItemUi(0, "Harbor Lights", "", null, null, null, 0.0, MediaType.Movie, contentId = "tt1000001",
            addonType = "movie", addonMeta = """{"moviedb_id":"550"}""")
        // The meta's moviedb_id of 550 files the progress under movie_550, and the add-on content
        // id is kept alongside it.
        repository.syncProgress(PlaybackProgressUi("movie_tt1000001", addon, 60_000, 6_000_000, updatedAt = 3_000))
        assertEquals(listOf<Any?>("550", "tt1000001", 60_000L), listOf("tmdbId", "addonContentId", "positionMs").map(stored("movie_550")::get))
        // The old key keeps only a tombstone pointing at the new key, stamped with the same
        // updatedAt of 3,000.
        assertEquals(mapOf("deleted" to true, "redirectTo" to "movie_550", "updatedAt" to 3_000L), stored("movie_tt1000001").data)
        var keys = emptyList<String>()
        // A one-off listener: idle delivers its first snapshot, and then it is removed. The
        // redirect document does not appear among the keys.
        repository.observeProgressSnapshots({ items, _ -> keys = items.map { it.key } }, { fail("$it") })!!.also { idle() }.remove()
        assertEquals(listOf("movie_550", "movie_603"), keys)
    }

    @Test
    fun syncFailuresAreDescribedForTheScreen() {
        val unavailable = FirebaseFirestoreException("offline", FirebaseFirestoreException.Code.UNAVAILABLE)
        // describe finds the Firestore UNAVAILABLE code through the wrapping RuntimeException and
        // puts the given verb into the message.
        assertEquals("History download failed [UNAVAILABLE]. The history service could not be reached. The app will retry. Saved history remains on this TV.",
            HistorySyncFailure.describe(RuntimeException(unavailable), "download"))
        // An IllegalArgumentException is reported under INVALID_SAVED_RECORD.
        assertTrue(HistorySyncFailure.describe(IllegalArgumentException("bad"), "upload")!!.startsWith("History upload failed [INVALID_SAVED_RECORD]."))
        // A cancellation gives null, so no message is shown.
        assertNull(HistorySyncFailure.describe(CancellationException(), "upload"))
    }
}
