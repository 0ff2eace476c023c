/*
 * Draws one genre-grid cell by index: it looks up the item, wraps the details callback for that
 * item, and hands both to PosterCard.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rentalin.tv.data.MediaItemUi

class GenresRowsItemContent(
    private val items: List<MediaItemUi>,
    private val onContentFocus: () -> Unit,
    private val onOpenDetails: (MediaItemUi) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val mediaItem = items[index]
        // Keyed on the callback and the item, so recomposition reuses the wrapper until either of
        // them changes.
        val openDetails = remember(onOpenDetails, mediaItem) {
            GenresRowsOpenDetails(onOpenDetails, mediaItem)
        }
        PosterCard(
            item = mediaItem,
            onFocus = onContentFocus,
            onClick = openDetails,
        )
    }
}
