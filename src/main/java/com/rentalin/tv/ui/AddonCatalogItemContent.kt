package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentalin.tv.data.strings

import org.json.JSONObject

/**
 * Each row edits the shared extras map, keyed by the extra's name, so two extras with the same
 * name read and write one entry.
 */
class AddonCatalogItemContent(
    private val items: List<JSONObject>,
    private val extras: MutableState<Map<String, String>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val extra = items[index]
        val extraName = extra.optString("name")
        val extraOptions = extra.optJSONArray("options").strings()

        // An extra with options gets a dropdown; one with no options gets a free-text field.
        if (extraOptions.isNotEmpty()) {
            // Remembered per row, so each row's menu opens and closes on its own.
            var expanded by remember { mutableStateOf(false) }
            Box {
                Button(
                    onClick = { expanded = true },
                    content = { Text("$extraName: ${extras.value[extraName]}") }
                )

                // A pick builds a new map with the chosen pair, replacing any earlier value for
                // that name, so the state sees a changed value.
                DropdownMenu(
                    expanded = expanded,
                    content = {
                        extraOptions.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option) },
                                onClick = {
                                    extras.value = extras.value + (extraName to option)
                                    expanded = false
                                }
                            )
                        }
                    },
                    onDismissRequest = { expanded = false }
                )
            }
        } else {
            // Shows an empty field when nothing is stored yet; every keystroke stores the whole
            // text.
            OutlinedTextField(
                value = extras.value[extraName].orEmpty(),
                modifier = Modifier.width(260.dp),
                onValueChange = {
                    extras.value = extras.value + (extraName to it)
                },
                label = {
                    Text(
                        if ((extra.optJSONObject("cached_options"))?.optBoolean("required") == true) {
                            // The "Optional:" prefix is dropped only when cached_options.required
                            // is exactly true; a missing object, a missing key or false all read
                            // as optional.
                            extraName
                        } else {
                            "Optional: $extraName"
                        }
                    )
                },
                singleLine = true
            )
        }
    }
}
