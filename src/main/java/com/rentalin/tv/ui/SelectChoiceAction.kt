/*
 * Handles a menu click by reporting the field name and chosen value, then closing the menu.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

internal class SelectChoiceAction(
    private val name: String,
    private val choice: String,
    private val onChange: (Pair<String, String>) -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onChange(name to choice)
        expanded.value = false
    }
}
