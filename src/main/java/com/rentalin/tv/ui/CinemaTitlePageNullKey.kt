/*
 * Function that returns null for every item it is given.
 */
package com.rentalin.tv.ui

object CinemaTitlePageNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
