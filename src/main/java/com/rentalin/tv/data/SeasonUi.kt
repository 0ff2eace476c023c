/*
 * Display data for one season: number, name, episode count and optional poster.
 */
package com.rentalin.tv.data

data class SeasonUi(
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int,
    val posterPath: String?
)
