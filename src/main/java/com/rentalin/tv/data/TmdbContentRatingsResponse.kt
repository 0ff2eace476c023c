/*
 * Gson shapes for a show's appended content ratings, which the TV content-rating lookup in the
 * mappers reads.
 */
package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Appended content_ratings of a show: one rating per country.
 */
data class TmdbContentRatingsResponse(
    val results: List<TmdbContentRating>?
)

data class TmdbContentRating(
    @SerializedName("iso_3166_1") val country: String?,
    val rating: String?
)
