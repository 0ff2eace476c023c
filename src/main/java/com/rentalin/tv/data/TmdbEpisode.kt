package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * One episode of a season. Every field but the id may be absent.
 */
data class TmdbEpisode(
    val id: Int,
    @SerializedName("episode_number") val episodeNumber: Int?,
    @SerializedName("season_number") val seasonNumber: Int?,
    val name: String?,
    val overview: String?,
    @SerializedName("still_path") val stillPath: String?,
    val runtime: Int?,
    @SerializedName("air_date") val airDate: String?
)
