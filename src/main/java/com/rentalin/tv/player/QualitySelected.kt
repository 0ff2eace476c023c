/*
 * Receives a selected quality index and does nothing with it.
 */
package com.rentalin.tv.player

internal object QualitySelected : (Int) -> Unit {
    override fun invoke(index: Int) { }
}
