/*
 * Pairs the index of the last item the row lays out as visible with the current title count. The
 * index is -1 when nothing is visible. These are the pairs AddonShelfLoadMoreCollector tests.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.MediaItemUi

internal class AddonShelfVisibleRange(
    private val rowState: LazyListState,
    private val titles: MutableState<List<MediaItemUi>>,
) : () -> Pair<Int, Int> {
    override operator fun invoke(): Pair<Int, Int> {

        val lastVisible =
            rowState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1

        return lastVisible to titles.value.size
    }
}
