package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

private class AddonCatalogIndexKey(
    private val key: (MediaItemUi) -> Any,
    private val items: List<MediaItemUi>,
) : (Int) -> Any {
    /**
     * Maps a grid index to its item's key; the index must fall within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
