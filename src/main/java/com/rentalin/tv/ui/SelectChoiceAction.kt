package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

private class SelectChoiceAction(
    private val name: String,
    private val choice: String,
    private val extras: MutableState<Map<String, String>>,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier value for name; blank choices are stored too.
        extras.value = extras.value + (name to choice)
        expanded.value = false
    }
}
