/*
 * Builds the UI data for a TV browsing app from TmdbApi responses: home, movie and TV rows, genre
 * lists and genre pages, filtered discovery, search, details, season episodes and playback
 * sources. Each suspend method calls the injected api, maps the responses with toUi, then dedupes
 * or trims the result. Requests inside a method run one after another, and only search catches a
 * failed request; elsewhere the first failure aborts the whole call. sourcesFor makes no api call
 * and passes ids to SourceRepository.
 */
package com.rentalin.tv.data

import kotlinx.coroutines.CancellationException

class PhantomRepository(
    private val api: TmdbApi = Network.tmdbApi
) {
    suspend fun homeRows(): List<MediaRow> {
        // Only the trending rows go through withHeroRatings; the other rows keep the plain mapped
        // items.
        val trendingMovies = api.trendingMovies().results.map { it.toUi() }.withHeroRatings()
        val popularMovies = api.popularMovies().results.map { it.toUi() }
        val topMovies = api.topRatedMovies().results.map { it.toUi() }
        val trendingTv = api.trendingTv().results.map { it.toUi() }.withHeroRatings()
        val popularTv = api.popularTv().results.map { it.toUi() }

        // Row order and titles are fixed here, independent of the order the requests were made in.
        return listOf(
            MediaRow("Trending Movies", trendingMovies),
            MediaRow("Popular Movies", popularMovies),
            MediaRow("Top Rated Movies", topMovies),
            MediaRow("Trending TV", trendingTv),
            MediaRow("Popular TV", popularTv)
        )
    }

    suspend fun movieRows(): List<MediaRow> {
        val trendingMovies = api.trendingMovies().results.map { it.toUi() }.withHeroRatings()
        val latestMovies = api.nowPlayingMovies().results.map { it.toUi() }
        val popularMovies = api.popularMovies().results.map { it.toUi() }
        val topMovies = api.topRatedMovies().results.map { it.toUi() }
        val upcomingMovies = api.upcomingMovies().results.map { it.toUi() }

        // "Latest" comes from now-playing and is listed first even though it is fetched second.
        return listOf(
            MediaRow("Latest", latestMovies),
            MediaRow("Trending Movies", trendingMovies),
            MediaRow("Popular Movies", popularMovies),
            MediaRow("Top Rated Movies", topMovies),
            MediaRow("Upcoming Movies", upcomingMovies)
        )
    }

    suspend fun tvRows(): List<MediaRow> {
        val trendingTv = api.trendingTv().results.map { it.toUi() }.withHeroRatings()
        val latestTv = api.onTheAirTv().results.map { it.toUi() }
        val popularTv = api.popularTv().results.map { it.toUi() }
        val topTv = api.topRatedTv().results.map { it.toUi() }

        return listOf(
            MediaRow("Latest", latestTv),
            MediaRow("Trending TV", trendingTv),
            MediaRow("Popular TV", popularTv),
            MediaRow("Top Rated TV", topTv)
        )
    }

    suspend fun genres(): List<GenreUi> {
        val movieGenres = api.movieGenres().genres.orEmpty().map { GenreUi(it.id, it.name, MediaType.Movie) }
        val tvGenres = api.tvGenres().genres.orEmpty().map { GenreUi(it.id, it.name, MediaType.Tv) }
        // The key includes the media type, so a movie genre and a TV genre with the same id both
        // survive; only repeats within one type are dropped, keeping the first.
        return (movieGenres + tvGenres).distinctBy { "${it.mediaType}:${it.id}" }
    }

    suspend fun discover(
        type: MediaType,
        filters: Map<String, String>,
        trending: Boolean
    ): Pair<List<MediaItemUi>, Boolean> {
        // A missing or non-numeric page, such as "abc", falls back to 1.
        val page = filters["page"]?.toIntOrNull() ?: 1
        return when (type) {
            MediaType.Movie -> {
                // Trending requests receive only the page, so the other filters apply only to
                // discover requests, which get the whole map including page.
                val response = if (trending) api.trendingMovies(page = page) else api.discoverMovies(filters)
                // The Boolean reports whether more pages exist: page 3 of 3 gives false, and page
                // 2 of 3 gives true.
                response.results.map { it.toUi() } to (page < response.totalPages)
            }
            MediaType.Tv -> {
                val response = if (trending) api.trendingTv(page = page) else api.discoverTv(filters)
                response.results.map { it.toUi() } to (page < response.totalPages)
            }
        }
    }

    suspend fun genreItems(genre: GenreUi): List<MediaItemUi> {
        val fullPageResults = when (genre.mediaType) {
            // Pages 1 and 2 are requested in sequence and concatenated.
            MediaType.Movie -> (1..2).flatMap { page ->
                api.discoverMoviesByGenre(genre.id, page = page).results.map { it.toUi() }
            }
            MediaType.Tv -> (1..2).flatMap { page ->
                api.discoverTvByGenre(genre.id, page = page).results.map { it.toUi() }
            }
        }

        // Items repeated across the two pages are dropped, with the first kept, before the list is
        // capped at 36.
        return fullPageResults.distinctBy { "${it.mediaType}-${it.id}" }.take(36)
    }

    suspend fun details(id: Int, mediaType: MediaType): MediaDetailsUi {
        return when (mediaType) {
            MediaType.Movie -> api.movieDetails(id).toUi()
            MediaType.Tv -> api.tvDetails(id).toUi()
        }
    }

    suspend fun seasonEpisodes(tvId: Int, seasonNumber: Int): List<EpisodeUi> {
        // A null episode list yields an empty result, and episodes whose toUi returns null are
        // skipped.
        return api.tvSeasonDetails(tvId, seasonNumber).episodes.orEmpty()
            .mapNotNull { episode -> episode.toUi(seasonNumber) }
    }

    suspend fun search(query: String): List<MediaItemUi> {
        // A blank query makes no request, and a non-blank query is sent trimmed.
        if (query.isBlank()) return emptyList()
        // Up to five pages are fetched in sequence. Cancellation is rethrown so that runCatching
        // does not swallow coroutine cancellation. Results are then filtered, deduped by type and
        // id, and capped at 80.
        return (1..5).flatMap { page ->
            // A page that fails to load contributes no results.
            runCatching { api.searchMulti(query.trim(), page = page).results }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(emptyList())
        }
            .mapNotNull { it.toUi() }
            .distinctBy { "${it.mediaType}-${it.id}" }
            .take(80)
    }

    /**
     * For TV without an episode, this defaults to season 1, episode 1; for movies the episode is
     * ignored.
     */
    fun sourcesFor(item: MediaDetailsUi, episode: EpisodeUi? = null): List<SourceLink> {
        return when (item.mediaType) {
            MediaType.Movie -> SourceRepository.movieSources(item.id.toString())
            MediaType.Tv -> SourceRepository.tvSources(
                tmdbId = item.id.toString(),
                season = (episode?.seasonNumber ?: 1).toString(),
                episode = (episode?.episodeNumber ?: 1).toString()
            )
        }
    }
}
