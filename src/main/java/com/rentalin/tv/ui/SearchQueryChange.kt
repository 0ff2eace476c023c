/*
 * Passes on a copy of the query whose search is the typed text.
 */
package com.rentalin.tv.ui

private class SearchQueryChange(
    private val change: (DiscoverQuery) -> Unit,
    private val q: DiscoverQuery,
) : (String) -> Unit {
    override fun invoke(text: String) {
        change(q.copy(search = text))
    }
}
