package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * One search/multi hit. media_type is "movie", "tv" or "person"; movies fill title and
 * release_date, shows fill name and first_air_date.
 */
data class TmdbMultiSearchResult(
    val id: Int,
    @SerializedName("media_type") val mediaType: String?,
    val title: String?,
    val name: String?,
    val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("first_air_date") val firstAirDate: String?,
    @SerializedName("vote_average") val voteAverage: Double?
)
