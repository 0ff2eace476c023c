/*
 * Turns a per-item key function into an index-based one by looking up items[index] before calling
 * it.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

class AddonShelfItemKey(
    private val key: (MediaItemUi) -> Any?,
    private val items: List<MediaItemUi>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? =
            key(items[index])
}
