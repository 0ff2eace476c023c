package com.rentalin.tv.ui

/**
 * Maps a lazy-list index to its item's key. The index must be within items, and the key function
 * must not yield null.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
