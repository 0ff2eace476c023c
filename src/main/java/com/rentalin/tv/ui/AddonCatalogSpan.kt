/*
 * Turns a grid span function that takes a media item into one that takes an index, looking the
 * item up in the captured list.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.rentalin.tv.data.MediaItemUi

private class AddonCatalogSpan(
    private val span: (LazyGridItemSpanScope, MediaItemUi) -> GridItemSpan,
    private val items: List<MediaItemUi>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
