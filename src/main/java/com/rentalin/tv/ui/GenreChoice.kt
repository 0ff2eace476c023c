package com.rentalin.tv.ui

internal class GenreChoice(
    private val change: (DiscoverQuery) -> Unit,
    private val q: DiscoverQuery,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        // All genres is stored as an empty genre, shown back as All genres.
        change(q.copy(genre = p1.takeUnless { it == "All genres" }.orEmpty()))
    }
}
