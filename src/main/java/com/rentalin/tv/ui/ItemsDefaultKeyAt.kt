/*
 * Maps a list index to a key by applying key to the element of items at that index.
 */
package com.rentalin.tv.ui

internal class ItemsDefaultKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
