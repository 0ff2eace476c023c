/*
 * Supplies a constant revision of zero through a no-argument function.
 */
package com.rentalin.tv.ui

private object LocalRevisionDefault : () -> Int {
    override fun invoke(): Int = 0
}
