package com.rentalin.tv.ui

internal class DiscoverSortSelect(
    private val change: (DiscoverQuery) -> Unit,
    private val q: DiscoverQuery,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        // The label is stored as the sort itself; discoverParameters maps it to TMDB's sort_by.
        change(q.copy(sort = p1))
    }
}
