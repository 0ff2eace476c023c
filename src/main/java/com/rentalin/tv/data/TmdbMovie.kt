package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * List-entry shape of a movie. Genres, credits and release dates are not included.
 */
data class TmdbMovie(
    val id: Int,
    val title: String?,
    val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("vote_average") val voteAverage: Double?
)
