/*
 * Holds one episode's display data; stillUrl is recomputed from stillPath on each read and is null
 * whenever stillPath is null.
 */
package com.rentalin.tv.data

data class EpisodeUi(
    val id: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val overview: String,
    val stillPath: String?,
    val runtimeMinutes: Int?,
    val videoId: String = "",
    val inlineStreams: String = "",
    val airDate: String? = null,
) {
    val stillUrl: String?
        get() = stillPath?.let { TmdbImage.backdrop(it) }
}
