package com.rentalin.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own. Each keystroke is written straight into query, and tab only shapes
 * the label, so a tab of "movie" reads "Search movie addons".
 */
@Composable
private fun SearchField(
    query: MutableState<String>,
    tab: MutableState<String>,
) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Search ${tab.value} addons") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}
