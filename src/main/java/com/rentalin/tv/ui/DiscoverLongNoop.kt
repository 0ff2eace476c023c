/*
 * A (Long) -> Unit callback that ignores its value and does nothing.
 */
package com.rentalin.tv.ui

private object DiscoverLongNoop : (Long) -> Unit {
    override fun invoke(value: Long) { }
}
