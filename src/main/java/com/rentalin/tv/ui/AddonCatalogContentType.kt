/*
 * Adapts a per-item content-type function so a lazy list can call it by index.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

private class AddonCatalogContentType(
    private val contentType: (MediaItemUi) -> Any?,
    private val items: List<MediaItemUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
