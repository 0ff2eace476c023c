/*
 * Opens a dropdown by setting its shared expanded state to true.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

internal class OpenExpandedAction(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { expanded.value = true }
}
