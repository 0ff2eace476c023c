/*
 * Maps TMDB response models to the UI models: list entries, multi-search hits, movie and show
 * details, episodes and cast. A missing title becomes "Untitled", a missing score 0.0 and a
 * missing overview an empty string. For the hero row, each of the first six items of a list loads
 * its full details again to pick a content rating, trying US first and then any country. These
 * lookups run one after another inside the suspending caller.
 */
package com.rentalin.tv.data

/**
 * originalTitle falls back to the localized title and then to "Untitled", so it is never null;
 * missing genres give an empty list.
 */
internal fun TmdbMovieDetails.toUi(): MediaDetailsUi = MediaDetailsUi(
    id = id,
    title = title ?: "Untitled",
    originalTitle = originalTitle ?: title ?: "Untitled",
    overview = overview.orEmpty(),
    posterPath = posterPath,
    backdropPath = backdropPath,
    releaseDate = releaseDate,
    voteAverage = voteAverage ?: 0.0,
    runtimeMinutes = runtime,
    genres = genres.orEmpty().map { it.name },
    mediaType = MediaType.Movie,
    cast = credits.toCastUi(),
)

/**
 * Shows have no single runtime here, so runtimeMinutes is always null; firstAirDate stands in as
 * the release date.
 */
internal fun TmdbTvDetails.toUi(): MediaDetailsUi = MediaDetailsUi(
    id = id,
    title = name ?: "Untitled",
    originalTitle = originalName ?: name ?: "Untitled",
    overview = overview.orEmpty(),
    posterPath = posterPath,
    backdropPath = backdropPath,
    releaseDate = firstAirDate,
    voteAverage = voteAverage ?: 0.0,
    runtimeMinutes = null,
    genres = genres.orEmpty().map { it.name },
    mediaType = MediaType.Tv,
    cast = credits.toCastUi(),
    // Specials (season 0) and seasons without episodes are left out.
    seasons = seasons.orEmpty()
        .filter { it.seasonNumber > 0 && (it.episodeCount ?: 0) > 0 }
        .map {
            // A season without a name is called by its number, for example "Season 3".
            SeasonUi(
                seasonNumber = it.seasonNumber,
                name = it.name ?: "Season ${it.seasonNumber}",
                episodeCount = it.episodeCount ?: 0,
                posterPath = it.posterPath,
            )
        },
)

/**
 * TmdbMovie has no genres, credits or release dates, so the item carries only card fields;
 * contentRating keeps MediaItemUi's default until withHeroRatings sets it.
 */
internal fun TmdbMovie.toUi(): MediaItemUi = MediaItemUi(
    id = id,
    title = title ?: "Untitled",
    overview = overview.orEmpty(),
    posterPath = posterPath,
    backdropPath = backdropPath,
    releaseDate = releaseDate,
    voteAverage = voteAverage ?: 0.0,
    mediaType = MediaType.Movie,
)

/**
 * Shows use name and firstAirDate where movies use title and releaseDate.
 */
internal fun TmdbTvShow.toUi(): MediaItemUi = MediaItemUi(
    id = id,
    title = name ?: "Untitled",
    overview = overview.orEmpty(),
    posterPath = posterPath,
    backdropPath = backdropPath,
    releaseDate = firstAirDate,
    voteAverage = voteAverage ?: 0.0,
    mediaType = MediaType.Tv,
)

/**
 * Any media type other than movie or tv gives null.
 */
internal fun TmdbMultiSearchResult.toUi(): MediaItemUi? = when (mediaType) {
    "movie" -> MediaItemUi(
        id = id,
        title = title ?: "Untitled",
        overview = overview.orEmpty(),
        posterPath = posterPath,
        backdropPath = backdropPath,
        releaseDate = releaseDate,
        voteAverage = voteAverage ?: 0.0,
        mediaType = MediaType.Movie,
    )

    "tv" -> MediaItemUi(
        id = id,
        title = name ?: "Untitled",
        overview = overview.orEmpty(),
        posterPath = posterPath,
        backdropPath = backdropPath,
        releaseDate = firstAirDate,
        voteAverage = voteAverage ?: 0.0,
        mediaType = MediaType.Tv,
    )

    else -> null
}

/**
 * fallbackSeasonNumber fills in the season when the episode omits it. A missing name becomes
 * "Episode 4" for episode 4.
 */
internal fun TmdbEpisode.toUi(fallbackSeasonNumber: Int): EpisodeUi? {
    // An episode without a number is dropped rather than shown unnumbered.
    val number = episodeNumber ?: return null
    return EpisodeUi(
        id = id,
        seasonNumber = seasonNumber ?: fallbackSeasonNumber,
        episodeNumber = number,
        title = name ?: "Episode $number",
        overview = overview.orEmpty(),
        stillPath = stillPath,
        runtimeMinutes = runtime,
        airDate = airDate,
    )
}

/**
 * Blank names are dropped before the cap, so up to 12 named members are kept in response order;
 * null credits give an empty list.
 */
private fun TmdbCreditsResponse?.toCastUi(): List<CastMemberUi> =
    this?.cast.orEmpty()
        .filter { !it.name.isNullOrBlank() }
        .take(12)
        .map {
            // Blank and null names were filtered out above, so orEmpty only satisfies the non-null
            // field.
            CastMemberUi(
                id = it.id,
                name = it.name.orEmpty(),
                character = it.character,
                profilePath = it.profilePath,
            )
        }

/**
 * Example: countries [GB: "15"] and [US: "", "PG-13"] give "PG-13", because the US country's first
 * non-blank certification is found. With no US value, "15" from GB would be used.
 */
private fun TmdbMovieDetails.contentRating(): String? {
    val countries = releaseDates?.results.orEmpty()
    // A US certification wins; otherwise the first country in response order with a non-blank
    // certification is used, else null.
    return countries.firstNonBlank("US") { country ->
        country.releaseDates.orEmpty().firstOrNull { item -> !item.certification.isNullOrBlank() }?.certification
    } ?: countries.firstNotNullOfOrNull {
        it.releaseDates.orEmpty().firstOrNull { item -> !item.certification.isNullOrBlank() }?.certification
    }
}

/**
 * Example: ratings [DE "12", US ""] give "12". The blank US rating does not match, so the first
 * non-blank rating of any country, DE's, is taken.
 */
private fun TmdbTvDetails.contentRating(): String? {
    val ratings = contentRatings?.results.orEmpty()
    // Same order as for movies: US first, then the first non-blank rating of any country.
    return ratings.firstNonBlank("US") { it.rating }
        ?: ratings.firstNotNullOfOrNull { it.rating?.takeIf(String::isNotBlank) }
}

/**
 * Items of any other type never match and give null.
 */
private fun <T> List<T>.firstNonBlank(
    country: String,
    value: (T) -> String?,
): String? =
    firstOrNull { item ->
        // The country code is read by type, as both release dates and TV ratings are passed in.
        val itemCountry = when (item) {
            is TmdbReleaseDateCountry -> item.country
            is TmdbContentRating -> item.country
            else -> null
        }
        // A US entry with a blank value is skipped, so a later US entry with a value can still
        // match.
        itemCountry == country && !value(item).isNullOrBlank()
    }?.let(value)

/**
 * Any failure of the details request gives a null rating rather than an error, so one failed
 * lookup leaves that item unrated without failing the list.
 */
private suspend fun MediaItemUi.loadContentRating(): String? = runCatching {
    when (mediaType) {
        // Each item costs one full details request only to read its rating, and requests for the
        // listed items run one after another.
        MediaType.Movie -> Network.tmdbApi.movieDetails(id).contentRating()
        MediaType.Tv -> Network.tmdbApi.tvDetails(id).contentRating()
    }
}.getOrNull()

// Only the first six items get their content rating loaded.
internal suspend fun List<MediaItemUi>.withHeroRatings(): List<MediaItemUi> = mapIndexed { index, item ->
    if (index < 6) item.copy(contentRating = item.loadContentRating()) else item
}
