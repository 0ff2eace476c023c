/*
 * Closes a dropdown by setting its shared expanded state to false.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

internal class CloseExpandedAction(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { expanded.value = false }
}
