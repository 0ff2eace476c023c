/*
 * Key function that returns null for every item it receives, whatever its value.
 */
package com.rentalin.tv.ui

internal object ItemsDefaultKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
