/*
 * Renders one search result in a lazy grid as a poster card. The index picks the result from the
 * list. Focus on the card writes false into the caller's navExpanded state, and a click passes
 * that result to the open-details callback. Because every card shares that one state, any card
 * that gains focus collapses the navigation rail.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.MediaItemUi

/**
 * Is built with the same list whose size the grid uses, so each index it receives maps to a
 * result.
 */
internal class SearchGridItemContent(
    private val items: List<MediaItemUi>,
    private val onOpenDetails: (MediaItemUi) -> Unit
    ,
    private val navExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, itemIndex: Int) {
        val item = items[itemIndex]
        // Fresh callback objects are made on each composition: one holding the shared state, one
        // holding this result.
        PosterCard(
            item = item,
            onFocus = SearchToggleNav(navExpanded),
            onClick = SearchOpenDetails(onOpenDetails, item)
        )
    }
}

/** Focus on a result closes the navigation rail. */
internal class SearchToggleNav(
    private val navExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        navExpanded.value = false
    }
}

/** Binds one result to the open callback, so the card gets a no-argument click. */
internal class SearchOpenDetails(
    private val onOpenDetails: (MediaItemUi) -> Unit,
    private val item: MediaItemUi,
) : () -> Unit {
    override fun invoke() {
        onOpenDetails(item)
    }
}
