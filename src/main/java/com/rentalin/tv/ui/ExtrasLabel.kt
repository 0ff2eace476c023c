/*
 * Shows a field's name with its current value from extras.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ExtrasLabel(private val name: String, private val extras: Map<String, String>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A missing key shows Any, but a blank stored value shows nothing.
        Text("$name: ${extras[name] ?: "Any"}")
    }
}
