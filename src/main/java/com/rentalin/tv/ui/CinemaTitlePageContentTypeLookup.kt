/*
 * Maps a list index to the content type of that list's item.
 */
package com.rentalin.tv.ui

class CinemaTitlePageContentTypeLookup(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
