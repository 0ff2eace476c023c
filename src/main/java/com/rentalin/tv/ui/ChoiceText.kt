/*
 * Shows a menu choice as its text, or Any when it is blank.
 */
package com.rentalin.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChoiceText(private val choice: String) {
    @Composable
    operator fun invoke() {
        Text(if (choice.isBlank()) "Any" else choice)
    }
}
