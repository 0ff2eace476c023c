/*
 * Maps a picked year label into a query copy, turning "Any year" into an empty year.
 */
package com.rentalin.tv.ui

internal class YearChoice(
    private val change: (DiscoverQuery) -> Unit,
    private val q: DiscoverQuery,
) : (String) -> Unit {
    override fun invoke(year: String) {
        change(q.copy(year = year.takeUnless { it == "Any year" }.orEmpty()))
    }
}
