/*
 * Holds a show's basic JSON fields: those of TmdbTvDetails minus originalName, genres, content
 * ratings, credits and seasons.
 */
package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

data class TmdbTvShow(
    val id: Int,
    val name: String?,
    val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("first_air_date") val firstAirDate: String?,
    @SerializedName("vote_average") val voteAverage: Double?
)
