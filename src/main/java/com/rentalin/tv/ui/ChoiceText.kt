package com.rentalin.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ChoiceText(private val choice: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A blank choice is the unfiltered entry, so it reads "Any".
        Text(if (choice.isBlank()) "Any" else choice)
    }
}
