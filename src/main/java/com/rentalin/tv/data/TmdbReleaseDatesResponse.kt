/*
 * Gson shapes for a movie's appended release dates; the mappers take a content rating from their
 * certifications, preferring the US entry.
 */
package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Appended release_dates of a movie: one entry per country, each with its release dates.
 */
data class TmdbReleaseDatesResponse(
    val results: List<TmdbReleaseDateCountry>?
)

data class TmdbReleaseDateCountry(
    @SerializedName("iso_3166_1") val country: String?,
    @SerializedName("release_dates") val releaseDates: List<TmdbReleaseDate>?
)

data class TmdbReleaseDate(
    val certification: String?
)
