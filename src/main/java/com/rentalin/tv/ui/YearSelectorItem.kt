/*
 * Renders the Year selector in a lazy list item, with picks written back into the query by
 * YearChoice.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.Calendar

internal class YearSelectorItem(
    private val q: DiscoverQuery,
    private val change: (DiscoverQuery) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // Options run newest first, from the device's current calendar year down to 1900, and
            // the year is read again on every recomposition.
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        DiscoverSelector(
            label = "Year",
            value = q.year.ifBlank { "Any year" },
            options = listOf("Any year") + (currentYear downTo 1900).map { it.toString() },
            select = YearChoice(change, q),
        )
        }
    }
}
