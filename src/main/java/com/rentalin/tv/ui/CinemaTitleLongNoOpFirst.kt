/*
 * Defines a private function object that takes a Long and does nothing.
 */
package com.rentalin.tv.ui

private object CinemaTitleLongNoOpFirst : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
