/*
 * Adapts a per-item span lambda to an index-based one, running it as an extension on the grid's
 * span scope.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.rentalin.tv.data.MediaItemUi

class GenresRowsItemsSpan(
    private val span: LazyGridItemSpanScope.(MediaItemUi) -> GridItemSpan,
    private val items: List<MediaItemUi>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
