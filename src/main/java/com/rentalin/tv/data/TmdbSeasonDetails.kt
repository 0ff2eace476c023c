package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Episode list for one season. The season_number field maps the snake_case JSON key; a missing
 * episodes array stays null.
 */
data class TmdbSeasonDetails(
    @SerializedName("season_number") val seasonNumber: Int,
    val episodes: List<TmdbEpisode>? = emptyList()
)
