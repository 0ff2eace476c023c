/*
 * Adapts a per-item content-type function to the index-based form that lazy grids expect.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

class GenresRowsItemsContentType(
    private val contentType: (MediaItemUi) -> Any?,
    private val items: List<MediaItemUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
