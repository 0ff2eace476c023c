package com.rentalin.tv.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ChoiceMenuContent(
    private val options: List<String>,
    private val extras: MutableState<Map<String, String>>,
    private val name: String,
    private val expanded: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        // The leading blank entry lets the user reset to "Any"; Apply later drops it.
        for (choice in listOf("") + options) {
            // Each click action is remembered per choice across recompositions.
            DropdownMenuItem(
                text = ChoiceText(choice),
                onClick = remember(extras, name, choice) { SelectChoiceAction(name, choice, extras, expanded) },
            )
        }
    }
}
