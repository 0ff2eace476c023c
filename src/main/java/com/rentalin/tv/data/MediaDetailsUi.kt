/*
 * Holds the full details of one movie or series for display, with cast, seasons and addon fields
 * defaulting to empty; the derived year and backdrop URL are recomputed on each read, not stored.
 */
package com.rentalin.tv.data

data class MediaDetailsUi(
    val id: Int,
    val title: String,
    val originalTitle: String,
    val overview: String,
    val posterPath: String?,
    val backdropPath: String?,
    val releaseDate: String?,
    val voteAverage: Double,
    val runtimeMinutes: Int?,
    val genres: List<String>,
    val mediaType: MediaType,
    val cast: List<CastMemberUi> = emptyList(),
    val seasons: List<SeasonUi> = emptyList(),
    val contentId: String = "",
    val addonType: String = "",
    val addonMeta: String = "",
) {
    /** First four characters of [releaseDate], or empty when it is missing or shorter. */
    val year: String
        get() = releaseDate?.takeIf { it.length >= 4 }?.take(4).orEmpty()

    /**
     * Null when backdropPath is null; otherwise the path is passed to TmdbImage.backdrop.
     */
    val backdropUrl: String?
        get() = backdropPath?.let { TmdbImage.backdrop(it) }
}
