/*
 * Turns a per-item key function into an index lookup over the given list.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

class GenresRowsItemsKey(
    private val key: (MediaItemUi) -> Any,
    private val items: List<MediaItemUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
