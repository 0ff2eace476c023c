package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

private class UpdateExtraAction(
    private val name: String,
    private val extras: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores typed text as-is under name, replacing any earlier value.
        extras.value = extras.value + (name to it)
    }
}
