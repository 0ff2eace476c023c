/*
 * Renders one dropdown's choices for a named field; each click reports the field name and chosen
 * value, then closes the menu.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChoiceMenuContent(
    private val options: List<String>,
    private val onChange: (Pair<String, String>) -> Unit,
    private val name: String,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // An empty string heads the list and shows as Any, so the user can clear the field.
        for (choice in listOf("") + options) {
            DropdownMenuItem(
                text = { ChoiceText(choice)() },
                onClick = remember(onChange, name, choice) { SelectChoiceAction(name, choice, onChange, expanded) },
            )
        }
    }
}
