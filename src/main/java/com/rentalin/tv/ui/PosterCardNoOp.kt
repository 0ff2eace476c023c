/*
 * Shared callback that does nothing when invoked, for places that require a handler.
 */
package com.rentalin.tv.ui

internal object PosterCardNoOp : () -> Unit {
    override fun invoke() {
    }
}
