/*
 * Gson model for one page of any TMDB list, generic over the entry type.
 */
package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * One page of a TMDB list. Gson leaves a missing results array null, so [results] reads it as
 * empty.
 */
data class TmdbPagedResponse<T>(
    val page: Int,
    @SerializedName("results") private val resultList: List<T>?,
    @SerializedName("total_pages") val totalPages: Int,
    @SerializedName("total_results") val totalResults: Int
) {
    /**
     * A getter rather than a stored field, so Gson never sets it and it always reflects
     * resultList.
     */
    val results: List<T> get() = resultList.orEmpty()
}
