/*
 * Renders the Type selector in a lazy list item, showing the label for the query's type and
 * turning picks back into type keys through MediaTypeChoice.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class TypeSelectorItem(
    private val query: DiscoverQuery,
    private val firstFilter: FocusRequester,
    private val chooseType: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            val typeLabel = if (query.type == "movie") "Movies" else if (query.type == "series") "TV Shows" else "All"
        // The selector carries firstFilter so focus can be requested onto it, and its chooser is
        // remembered per chooseType so recompositions reuse the same instance.
        DiscoverSelector(
            label = "Type",
            value = typeLabel,
            options = listOf("All", "Movies", "TV Shows"),
            modifier = Modifier.focusRequester(firstFilter),
            select = remember(chooseType) { MediaTypeChoice(chooseType) },
        )
        }
    }
}
