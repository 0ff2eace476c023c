/*
 * Maps a list index to a content type by applying contentType to the element of items at that
 * index; an index outside items throws.
 */
package com.rentalin.tv.ui

internal class ItemsDefaultContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
