/*
 * Covers two local stores. LibraryIdentity links add-on titles to TMDB ids and remembers both hits
 * and misses. LocalLibraryStore keeps favourites, watch progress, continue watching and history,
 * keyed so that add-on titles with different content ids stay apart. The helpers build add-on
 * items with id 0 and an IMDb-style content id. TMDB titles come from PhantomRepository after
 * StandIns.start().
 */
package com.rentalin.tv.data

import android.content.Context
import com.rentalin.tv.stubs.StandIns
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class TmdbLibraryTest {
    /**
     * A getter, so each use reads the current Robolectric Application rather than one captured
     * when the test object was built.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var repository: PhantomRepository

    @Before
    fun start() {
        // After the stand-ins, so that the TMDB client is built trusting them.
        StandIns.start()
        repository = PhantomRepository()
    }

    /**
     * Id 0 marks a title with no TMDB id yet. addonType follows the media type: series for Tv,
     * movie otherwise.
     */
    private fun addonItem(contentId: String, type: MediaType = MediaType.Movie, meta: String = "{}") =
        MediaItemUi(0, "Add-on $contentId", "", "https://addon.example/$contentId.jpg", null, "2020", 0.0, type,
            contentId = contentId, addonType = if (type == MediaType.Tv) "series" else "movie", addonMeta = meta)

    /**
     * Add-on movie details that share id 0, so two of them can only be told apart by contentId.
     */
    private fun addonDetails(contentId: String, title: String) =
        MediaDetailsUi(0, title, title, "", null, null, "2020", 0.0, null, emptyList(), MediaType.Movie,
            contentId = contentId, addonType = "movie", addonMeta = """{"id":"$contentId"}""")

    @Test
    fun addonTitleIsLinkedToItsTmdbId() = runBlocking {
        val linked = LibraryIdentity(context).resolve(addonItem("tt2000001", MediaType.Tv))
        assertEquals(2001 to "tt2000001", linked.id to linked.contentId)
        // The link is stored in library_identity under the key mediaType:contentId, so it outlives
        // this LibraryIdentity object.
        assertEquals(2001, context.getSharedPreferences("library_identity", Context.MODE_PRIVATE).getInt("Tv:tt2000001", 0))
    }

    @Test
    fun identityPrefersMetaIdsAndBacksOffAfterAMiss() = runBlocking {
        val identity = LibraryIdentity(context)
        // moviedb_id wins over the IMDb id; an IMDb id of the other type, or none at all, is a miss.
        assertEquals(1005, identity.resolve(addonItem("tt1000002", meta = """{"moviedb_id":"1005"}""")).id)
        assertEquals(0, identity.resolve(addonItem("tt1000002", MediaType.Tv)).id)
        assertEquals(0, identity.resolve(addonItem("kitsu:7")).id)
        // For a minute after the miss the same title is not looked up again, even with an IMDb id in its meta.
        val withImdb = addonItem("kitsu:7", meta = """{"imdb_id":"tt1000004"}""")
        assertEquals(0, identity.resolve(withImdb).id)
        // 61 seconds moves just past the one-minute back-off, after which the IMDb id in the meta
        // is tried.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        assertEquals(1004, identity.resolve(withImdb).id)
    }

    @Test
    fun favouritesProgressContinueAndHistoryKeepAddonTitlesApart() = runBlocking {
        val store = LocalLibraryStore(context)
        val movie = repository.details(1002, MediaType.Movie)
        val show = repository.details(2001, MediaType.Tv)
        val episode = repository.seasonEpisodes(2001, 1)[1]
        val one = addonDetails("tt7000001", "Add-on One")
        val two = addonDetails("tt7000002", "Add-on Two")
        // Saved oldest first with 5 ms pauses, so each save gets a distinct time and the recency
        // order is fixed.
        for ((item, position) in listOf(two to 950_000L, one to 100_000L, movie to 60_000L)) {
            // The length is 1,000,000 ms. At 950,000 Add-on Two finishes, Add-on One sits at 10%
            // and the movie at 6%.
            store.saveProgress(item, null, position, 1_000_000)
            Thread.sleep(5)
        }
        // Saved last, so the show leads both lists. 30,000 of 3,000,000 is 1%.
        store.saveProgress(show, episode, 30_000, 3_000_000)
        // The finished add-on movie leaves continue watching but stays in the history.
        assertEquals(listOf("2001", "1002", "tt7000001"), store.continueItems().map { it.libraryKey })
        val history = store.historyItems()
        assertEquals(listOf("Starfall", "The Last Signal", "Add-on One", "Add-on Two"), history.map { it.title })
        // TMDB titles carry an empty contentId, while add-on titles keep their own.
        assertEquals(listOf("", "", "tt7000001", "tt7000002"), history.map { it.contentId })
        // The finished title reports 1f rather than 0.95. The others report position over length.
        assertEquals(listOf(0.01f, 0.06f, 0.1f, 1f), history.map { it.watchProgressPercent })
        // The show suggests the season and episode last played, S1E2.
        assertEquals(1 to 2, history[0].suggestedSeason to history[0].suggestedEpisode)
        assertEquals(100_000L, store.progressFor(one)?.positionMs)
        assertEquals(30_000L, store.progressFor(show, episode)?.positionMs)
        for (item in listOf(one, two, movie)) assertTrue(store.toggleFavorite(item))
        // A second toggle removes the favourite and returns false.
        assertFalse(store.toggleFavorite(one))
        assertEquals(listOf(false, true, true), listOf(one, two, movie).map { store.isFavorite(it) })
        assertEquals(setOf("tt7000002", "1002"), store.favoriteItems().map { it.libraryKey }.toSet())
    }

    @Test
    fun progressRulesShortPlaysCompletionAndClearing() {
        val store = LocalLibraryStore(context)
        val one = addonDetails("tt7000001", "Add-on One")
        val two = addonDetails("tt7000002", "Add-on Two")
        // Under five seconds nothing is kept.
        store.saveProgress(one, null, 4_999, 1_000_000)
        assertEquals(null, store.progressFor(one))
        // Once finished a title stays finished, even when played again from the start.
        store.saveProgress(one, null, 900_000, 1_000_000)
        store.saveProgress(one, null, 10_000, 1_000_000)
        assertEquals(true to 10_000L, store.progressFor(one)?.let { it.completed to it.positionMs })
        // Clearing one add-on title leaves the other.
        store.saveProgress(two, null, 20_000, 1_000_000)
        // clearProgress also removes the title from history. It matches by contentId, not by the
        // shared id 0.
        store.clearProgress(one)
        assertEquals(listOf("tt7000002"), store.historyItems().map { it.contentId })
    }
}
