package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Full details for one show. Genres, content ratings, credits and seasons are null when the
 * response omits them (Gson does not apply the defaults).
 */
data class TmdbTvDetails(
    val id: Int,
    val name: String?,
    @SerializedName("original_name") val originalName: String?,
    val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("first_air_date") val firstAirDate: String?,
    @SerializedName("vote_average") val voteAverage: Double?,
    val genres: List<TmdbGenre>? = emptyList(),
    @SerializedName("content_ratings") val contentRatings: TmdbContentRatingsResponse? = null,
    val credits: TmdbCreditsResponse? = null,
    val seasons: List<TmdbSeasonSummary>? = emptyList()
)
