/*
 * Shows an error message inside an addon panel, followed by a "Try again" action that calls
 * onRetry.
 */
package com.rentalin.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ErrorRow(message: String, onRetry: () -> Unit) {
    AddonPanel {
        Text(message)
        CinemaAction(label = "Try again", onClick = onRetry)
    }
}
