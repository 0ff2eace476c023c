/*
 * Returns the lazy list's last visible item index, or -1 when nothing is visible.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyListState

private class LastVisibleIndex(
    private val row: LazyListState,
) : () -> Int {
    override fun invoke(): Int =
        row.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
}
