package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Full details for one movie, with release dates and credits appended. Genres, credits and
 * release dates are null when the response omits them.
 */
data class TmdbMovieDetails(
    val id: Int,
    val title: String?,
    @SerializedName("original_title") val originalTitle: String?,
    val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("vote_average") val voteAverage: Double?,
    val runtime: Int?,
    val genres: List<TmdbGenre>? = emptyList(),
    val credits: TmdbCreditsResponse? = null,
    @SerializedName("release_dates") val releaseDates: TmdbReleaseDatesResponse? = null
)
