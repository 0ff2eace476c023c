/*
 * Maps a picked genre label into a query copy, turning "All genres" into an empty genre.
 */
package com.rentalin.tv.ui

internal class GenreChoice(
    private val change: (DiscoverQuery) -> Unit,
    private val q: DiscoverQuery,
) : (String) -> Unit {
    override fun invoke(genre: String) {
        change(q.copy(genre = genre.takeUnless { it == "All genres" }.orEmpty()))
    }
}
