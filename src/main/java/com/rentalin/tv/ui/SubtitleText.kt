/*
 * Shows the given text in the current Material theme's onSurfaceVariant color, the muted tone for
 * lower-emphasis content.
 */
package com.rentalin.tv.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SubtitleText(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
