package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.strings

import org.json.JSONObject

/**
 * Each field edits the shared extras map through onChange, keyed by the extra's name, so two
 * extras with the same name read and write one entry.
 */
@Composable
fun FilterField(
    extra: JSONObject,
    extras: Map<String, String>,
    onChange: (Pair<String, String>) -> Unit
) {
    val extraName = extra.optString("name")
    val extraOptions = extra.optJSONArray("options").strings()

    // An extra with options gets a dropdown; one with no options gets a free-text field.
    if (extraOptions.isNotEmpty()) {
        // Remembered per field, so each field's menu opens and closes on its own.
        val expanded = remember { mutableStateOf(false) }
        Box {
            Button(
                onClick = remember(expanded) { OpenExpandedAction(expanded) },
                content = { ExtrasLabel(extraName, extras)(this) }
            )

            // A pick hands the chosen pair to onChange, which replaces any earlier value for
            // that name.
            DropdownMenu(
                expanded = expanded.value,
                content = { ChoiceMenuContent(extraOptions, onChange, extraName, expanded)(this) },
                onDismissRequest = remember(expanded) { CloseExpandedAction(expanded) }
            )
        }
    } else {
        // Shows an empty field when nothing is stored yet; every keystroke stores the whole
        // text.
        OutlinedTextField(
            value = extras[extraName].orEmpty(),
            modifier = Modifier.width(260.dp),
            onValueChange = remember(extraName, onChange) { UpdateExtraAction(extraName, onChange) },
            label = { RequiredLabel(extraName, extra)() },
            singleLine = true
        )
    }
}

private class AddonCatalogPosterItemContent(
    private val items: List<MediaItemUi>,
    private val onOpen: (MediaItemUi) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) = with(scope) {
        // The index must fall within items, otherwise the lookup throws.
        val item = items[index]
        // Keyed on callback and item, so PosterCard keeps the same click lambda until either
        // changes.
        val openItem = remember(onOpen, item) { { onOpen(item) } }
        PosterCard(item, onClick = openItem)
    }
}
