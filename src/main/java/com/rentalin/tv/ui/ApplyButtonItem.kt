package com.rentalin.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Applies the edited extras. The button shows as selected while the edits differ from the
 * applied filters, so pending changes stand out.
 */
@Composable
fun FilterAction(
    active: Map<String, String>,
    extras: Map<String, String>,
    onApply: (Map<String, String>) -> Unit,
) {
    // Rebuilt whenever extras or onApply change, so the latest edits are applied.
    remember(extras, onApply) { ApplyFiltersAction(extras, onApply) }.let { apply -> PhantomButton(onClick = apply, selected = extras.filterValues { it.isNotBlank() } != active) { Text("Apply") } }
}
