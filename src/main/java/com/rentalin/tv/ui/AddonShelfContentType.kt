/*
 * Turns a per-item content-type function into the index-based form by looking up items[index]
 * first.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

class AddonShelfContentType(
    private val contentType: (MediaItemUi) -> Any?,
    private val items: List<MediaItemUi>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? =
            contentType(items[index])
}
