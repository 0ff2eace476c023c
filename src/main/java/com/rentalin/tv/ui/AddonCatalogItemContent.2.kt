package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rentalin.tv.data.MediaItemUi

private class AddonCatalogPosterItemContent(
    private val items: List<MediaItemUi>,
    private val onOpen: (MediaItemUi) -> Unit,
) {
    @Composable
    operator fun invoke(
        p1: LazyGridItemScope,
        index: Int,
    ) = with(p1) {
        // The index must fall within items, otherwise the lookup throws.
        val item = items[index]
        // Keyed on callback and item, so PosterCard keeps the same click lambda until either
        // changes.
        val openItem = remember(onOpen, item) { { onOpen(item) } }
        PosterCard(item, onClick = openItem)
    }
}
