/*
 * Holds one season's summary parsed from JSON, mapping snake_case keys; every field except
 * seasonNumber may be null.
 */
package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

data class TmdbSeasonSummary(
    @SerializedName("season_number") val seasonNumber: Int,
    val name: String?,
    @SerializedName("episode_count") val episodeCount: Int?,
    @SerializedName("poster_path") val posterPath: String?
)
