/*
 * A no-argument callback that does nothing when invoked.
 */
package com.rentalin.tv.ui

internal class MediaRowSectionNoFocus : () -> Unit {
    override fun invoke() = Unit
}
