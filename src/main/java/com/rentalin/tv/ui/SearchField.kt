package com.rentalin.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own. Each keystroke goes straight to onQueryChange, and tab only shapes
 * the label, so a tab of "movie" reads "Search movie addons".
 */
@Composable
fun SearchField(
    query: String,
    tab: String,
    onQueryChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Search $tab addons") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}
