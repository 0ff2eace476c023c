/*
 * Gson shapes for a title's appended credits; the mappers keep at most twelve named cast members
 * from them.
 */
package com.rentalin.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Appended credits of a title; only the cast is read.
 */
data class TmdbCreditsResponse(
    val cast: List<TmdbCastMember>?
)

data class TmdbCastMember(
    val id: Int,
    val name: String?,
    val character: String?,
    @SerializedName("profile_path") val profilePath: String?
)
