/*
 * Binds the current query so that choosing a sort label hands change a copy of it with only sort
 * replaced.
 */
package com.rentalin.tv.ui

internal class DiscoverSortSelect(
    private val change: (DiscoverQuery) -> Unit,
    private val q: DiscoverQuery,
) : (String) -> Unit {
    override fun invoke(sort: String) {
        // The label is stored as the sort itself; discoverParameters maps it to TMDB's sort_by.
        change(q.copy(sort = sort))
    }
}
