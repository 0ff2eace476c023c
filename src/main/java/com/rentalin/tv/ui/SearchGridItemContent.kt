package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.MediaItemUi

private class SearchGridItemContent(
    private val items: List<MediaItemUi>,
    private val onOpenDetails: (MediaItemUi) -> Unit
    ,
    private val navExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, itemIndex: Int) {
        // itemIndex must fall within items, or this lookup throws before the poster card is built.
        val item = items[itemIndex]
        PosterCard(
            item = item,
            onToggleNav = SearchToggleNav(navExpanded),
            onOpenDetails = SearchOpenDetails(onOpenDetails, item)
        )
    }
}
