/*
 * Holds one list entry for display; rating, watch progress and suggested season and episode stay
 * null when absent, and the derived year and image URLs are recomputed on each read.
 */
package com.rentalin.tv.data

data class MediaItemUi(
    val id: Int,
    val title: String,
    val overview: String,
    val posterPath: String?,
    val backdropPath: String?,
    val releaseDate: String?,
    val voteAverage: Double,
    val mediaType: MediaType,
    val contentRating: String? = null,
    val watchProgressPercent: Float? = null,
    val contentId: String = "",
    val addonType: String = "",
    val addonMeta: String = "",
    val suggestedSeason: Int? = null,
    val suggestedEpisode: Int? = null,
) {
    /** First four characters of [releaseDate], or empty when it is missing or shorter. */
    val year: String
        get() = releaseDate?.takeIf { it.length >= 4 }?.take(4).orEmpty()

    /**
     * Null when posterPath is null; otherwise the path is passed to TmdbImage.poster.
     */
    val posterUrl: String? get() = posterPath?.let { TmdbImage.poster(it) }

    /**
     * Follows the same null rule as posterUrl, using TmdbImage.backdrop.
     */
    val backdropUrl: String? get() = backdropPath?.let { TmdbImage.backdrop(it) }
}
