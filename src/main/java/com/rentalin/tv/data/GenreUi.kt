/*
 * Pairs a genre's id and name with the media type it belongs to.
 */
package com.rentalin.tv.data

data class GenreUi(
    val id: Int,
    val name: String,
    val mediaType: MediaType,
)
