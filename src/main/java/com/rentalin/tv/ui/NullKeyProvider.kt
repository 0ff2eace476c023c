/*
 * A key function that returns null for every item it receives.
 */
package com.rentalin.tv.ui

object NullKeyProvider : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
