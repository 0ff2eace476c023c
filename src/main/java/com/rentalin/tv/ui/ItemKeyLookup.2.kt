package com.rentalin.tv.ui

/**
 * Turns a position into its item's key. The index must lie inside items, and the key function must
 * not yield null.
 */
class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
