/*
 * Maps a list index to the content type of the item at that position.
 */
package com.rentalin.tv.ui

class ItemContentTypeLookup(private val contentType: (item: Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
