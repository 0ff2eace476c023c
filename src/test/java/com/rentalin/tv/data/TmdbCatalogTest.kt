/*
 * Exercises PhantomRepository's TMDB reads after StandIns.start(). The reads cover home, movie and
 * TV rows, genres, discover with filters and paging, search, details with seasons and episodes,
 * and the built-in embed source links. Each test builds a fresh repository. Results are compared
 * by id or title, in order.
 */
package com.rentalin.tv.data

import com.rentalin.tv.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class TmdbCatalogTest {
    private lateinit var repository: PhantomRepository

    @Before
    fun start() {
        // After the stand-ins, so that the TMDB client is built trusting them.
        StandIns.start()
        repository = PhantomRepository()
    }

    /**
     * Reduces rows to pairs of title and item ids, so one assertEquals checks both the row order
     * and the item order.
     */
    private fun List<MediaRow>.ids() = map { row -> row.title to row.items.map { it.id } }

    @Test
    fun homeMoviesAndTvRowsWithHeroRatings() = runBlocking {
        val home = repository.homeRows()
        assertEquals(listOf("Trending Movies" to listOf(1002, 1009, 1003), "Popular Movies" to listOf(1002, 1004, 1009),
            "Top Rated Movies" to listOf(1009, 1002, 1007), "Trending TV" to listOf(2001, 2002, 2004),
            "Popular TV" to listOf(2001, 2004, 2002)), home.ids())
        // US first, else the first country with a value, else none; only the trending rows are rated.
        assertEquals(listOf("15", "PG-13", null), home[0].items.map { it.contentRating })
        assertEquals(listOf("TV-14", "16", null), home[3].items.map { it.contentRating })
        // Popular Movies also holds 1002, yet shows no rating there, so ratings are filled per
        // row, not per title.
        assertEquals(listOf(null, null, null), home[1].items.map { it.contentRating })
        val first = home[0].items[0]
        // The poster path comes back as a full w500 image URL.
        assertEquals(listOf("The Last Signal", "2024", "https://image.tmdb.org/t/p/w500/last-signal.jpg", MediaType.Movie),
            listOf(first.title, first.year, first.posterUrl, first.mediaType))
        // movieRows puts Latest first and Upcoming Movies last, around the three home movie rows.
        // tvRows adds Latest and Top Rated TV but has no upcoming row.
        assertEquals(listOf("Latest" to listOf(1009, 1003, 1007), "Trending Movies" to listOf(1002, 1009, 1003),
            "Popular Movies" to listOf(1002, 1004, 1009), "Top Rated Movies" to listOf(1009, 1002, 1007),
            "Upcoming Movies" to listOf(1008)), repository.movieRows().ids())
        assertEquals(listOf("Latest" to listOf(2001, 2004, 2005), "Trending TV" to listOf(2001, 2002, 2004),
            "Popular TV" to listOf(2001, 2004, 2002), "Top Rated TV" to listOf(2001, 2002, 2005)), repository.tvRows().ids())
    }

    @Test
    fun genresDiscoverAndGenreItems() = runBlocking {
        val genres = repository.genres()
        // Twelve entries in all, with a genre id listed once per media type, as the two Comedy
        // entries show.
        assertEquals(12, genres.size)
        assertTrue(GenreUi(35, "Comedy", MediaType.Movie) in genres && GenreUi(35, "Comedy", MediaType.Tv) in genres)
        // The map ui/DiscoverController.kt's discoverParameters(DiscoverQuery(sort = "Top rated"), Movie, 53, 1) builds
        // (the ui package is not in the main build yet, so the test can't call it).
        val topThrillers = mapOf("page" to "1", "include_adult" to "false", "sort_by" to "vote_average.desc",
            "vote_count.gte" to "100", "with_genres" to "53")
        // With trending = false the map goes to discover. The second value of the pair says
        // whether a further page exists.
        val (items, more) = repository.discover(MediaType.Movie, topThrillers, trending = false)
        assertEquals(listOf(1002, 1003) to false, items.map { it.id } to more)
        assertEquals(listOf(1009, 1003, 1007, 1001), repository.genreItems(GenreUi(18, "Drama", MediaType.Movie)).map { it.id })
    }

    @Test
    fun discoverFiltersPagesAndTrending() = runBlocking {
        // Local helper that turns the (items, more) pair into (ids, more), so each case fits on
        // one line.
        suspend fun ids(type: MediaType, filters: Map<String, String>, trending: Boolean = false) =
            repository.discover(type, filters, trending).let { (items, more) -> items.map { it.id } to more }
        // discoverParameters' maps for the sort "Newest" (today fixed), with and without a year, and the default sort.
        val newest = mapOf("page" to "1", "include_adult" to "false", "sort_by" to "primary_release_date.desc",
            "primary_release_date.lte" to "2026-12-15")
        // Three items and true: page 1 of a longer list. Adding a year below leaves two items and
        // no further page.
        assertEquals(listOf(1009, 1007, 1003) to true, ids(MediaType.Movie, newest))
        assertEquals(listOf(1007, 1003) to false, ids(MediaType.Movie, newest + ("primary_release_year" to "2025")))
        val popularTv = mapOf("include_adult" to "false", "sort_by" to "popularity.desc")
        assertEquals(listOf(2001, 2004, 2002) to true, ids(MediaType.Tv, popularTv + ("page" to "1")))
        // Page 2 holds the last two shows and reports no more, so five popular shows split three
        // and two.
        assertEquals(listOf(2005, 2003) to false, ids(MediaType.Tv, popularTv + ("page" to "2")))
        // A pipe between genre ids asks TMDB for either genre. The first_air_date cap then drops
        // shows that first aired after 2024.
        assertEquals(listOf(2001, 2004) to false, ids(MediaType.Tv, popularTv + ("first_air_date.lte" to "2024-12-31") + ("with_genres" to "10759|10765")))
        // Trending ignores every filter but the page; a missing page counts as page 1.
        assertEquals(listOf(2005, 2003) to false, ids(MediaType.Tv, popularTv + ("page" to "2") + ("with_genres" to "35"), trending = true))
        // An empty map still yields page 1 of trending movies, the same ids as the home row.
        assertEquals(listOf(1002, 1009, 1003) to true, ids(MediaType.Movie, emptyMap(), trending = true))
    }

    @Test
    fun searchKeepsMoviesAndShowsOfAllPages() = runBlocking {
        // Stella Starr (a person) is left out.
        assertEquals(listOf(MediaType.Tv to 2001, MediaType.Movie to 1004), repository.search("  star ").map { it.mediaType to it.id })
        // Five titles and five people match "ar": four pages, read up to the fifth.
        assertEquals(listOf(2001, 1004, 2004, 1001, 1006), repository.search("ar").map { it.id })
        // A query that trims to nothing gives an empty list.
        assertEquals(emptyList<MediaItemUi>(), repository.search(" "))
    }

    @Test
    fun titleDetailsSeasonsAndEpisodes() = runBlocking {
        val movie = repository.details(1002, MediaType.Movie)
        assertEquals(listOf("The Last Signal", 131, listOf("Science Fiction", "Thriller")), listOf(movie.title, movie.runtimeMinutes, movie.genres))
        // The blank name is dropped, then the cast is capped at twelve.
        assertEquals(12, movie.cast.size)
        // These are the first and last of the twelve kept names, so the cap keeps the leading
        // entries in order.
        assertEquals("Ada Frost" to "Lou Ferris", movie.cast.first().name to movie.cast.last().name)
        val show = repository.details(2002, MediaType.Tv)
        // title and originalTitle differ for this show, and details keeps both.
        assertEquals("The Quiet Coast" to "Den stille kysten", show.title to show.originalTitle)
        // Specials and the announced season without episodes are left out.
        assertEquals(listOf(SeasonUi(1, "Season 1", 3, "/starfall-s1.jpg"), SeasonUi(2, "Season 2", 2, "/starfall-s2.jpg")),
            repository.details(2001, MediaType.Tv).seasons)
        val episodes = repository.seasonEpisodes(2001, 1)
        assertEquals(listOf(1, 2, 3), episodes.map { it.episodeNumber })
        // The whole EpisodeUi is compared, so every field is checked, including the runtime of 48
        // and airDate.
        assertEquals(EpisodeUi(200112, 1, 2, "Drift", "Power runs low.", "/starfall-s1e2.jpg", 48, airDate = "2022-09-25"), episodes[1])
        // A missing title is not caught inside the repository: the retrofit HttpException reaches
        // the caller with code 404.
        assertEquals(404, runCatching { repository.details(9999, MediaType.Movie) }.exceptionOrNull().let { (it as HttpException).code() })
    }

    @Test
    fun builtInEmbedSources() = runBlocking {
        val movie = repository.sourcesFor(repository.details(1002, MediaType.Movie))
        // Movies get 24 built-in sources, named in order by BuiltinSourceNames.name for indexes 0
        // through 23.
        assertEquals(24, movie.size)
        assertEquals((0 until 24).map { BuiltinSourceNames.name(it) }, movie.map { it.name })
        // Every movie link contains the movie id, uses itself as referer and has no alternates.
        assertTrue(movie.all { it.referer == it.url && "1002" in it.url && it.alternateUrls.isEmpty() })
        val show = repository.details(2001, MediaType.Tv)
        val episode = repository.seasonEpisodes(2001, 1)[1]
        val tv = repository.sourcesFor(show, episode)
        // An episode gets 22 sources, two fewer than a movie.
        assertEquals(22, tv.size)
        // Season and episode go into the path unpadded. A zero-padded copy, 01/02, is the one
        // alternate.
        assertEquals("https://vidlink.pro/tv/2001/1/2" to listOf("https://vidlink.pro/tv/2001/01/02"), tv[0].url to tv[0].alternateUrls)
        assertTrue(tv.all { it.alternateUrls.size == 1 })
        // Without an episode the links point to S1E1; two-digit numbers need no padded alternate.
        assertEquals("https://vidlink.pro/tv/2001/1/1", repository.sourcesFor(show)[0].url)
        assertTrue(repository.sourcesFor(show, episode.copy(seasonNumber = 10, episodeNumber = 12)).all { it.alternateUrls.isEmpty() })
    }
}
