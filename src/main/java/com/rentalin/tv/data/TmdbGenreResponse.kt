/*
 * Gson shapes for TMDB genre lists; only the genre names reach the UI models.
 */
package com.rentalin.tv.data

/**
 * Reply of genre/movie/list and genre/tv/list. A missing genres array stays null.
 */
data class TmdbGenreResponse(
    val genres: List<TmdbGenre>?
)

data class TmdbGenre(
    val id: Int,
    val name: String
)
