/*
 * Shows one addon as an entry in the addon list, with its details above a row of actions. AddonRow
 * decides whether the addon is installed by looking for its id in state.addons. It then hands
 * everything to AddonSettingsPanel inside an AddonPanel. The panel shows a header with the name, a
 * "v"-prefixed version and an "Installed" label, then a description of up to three lines and a
 * capabilities line. Below that, a LazyRow gets its content from AddonSettingsLazyRowContent. That
 * content receives the same addon, installed flag, view model, state, context and callbacks.
 */
package com.rentalin.tv.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.torrent.AddonProtocol
import com.rentalin.tv.torrent.TorrentPreferences

/**
 * Renders one addon of the addon list: its details, then a row of actions.
 */
@Composable
fun AddonRow(
    addon: TorrentPreferences.Addon,
    state: RentaLinTvState,
    vm: RentaLinTvViewModel,
    context: Context,
    onConfigure: (String) -> Unit,
    onBrowse: (AddonCatalog) -> Unit,
) {
    // The match is by id alone, so an entry with the same id but a different version still counts
    // as installed. If the list is empty, selected is false.
    val selected =
        state.addons.any {
            it.id ==
                    addon.id
        }
    AddonPanel {
        AddonSettingsPanel(
            addon = addon,
            selected = selected,
            model = vm,
            state = state,
            context = context,
            onConfigure = onConfigure,
            onBrowse = onBrowse,
        )
    }
}

/**
 * Name, version, description and resources of one addon, over the row of its actions;
 * selected means installed.
 */
@Composable
fun AddonSettingsPanel(
    addon: TorrentPreferences.Addon,
    selected: Boolean,
    model: RentaLinTvViewModel,
    state: RentaLinTvState,
    context: Context,
    onConfigure: (String) -> Unit,
    onBrowse: (AddonCatalog) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            Text(addon.name, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank version is skipped entirely, so a lone "v" never appears. A version "1.2"
            // shows as "v1.2".
            if (addon.version.isNotBlank()) Text("v${addon.version}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (selected) Text("Installed", color = MaterialTheme.colorScheme.primary)
        }
        if (addon.description.isNotBlank()) Text(addon.description, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, overflow = TextOverflow.Ellipsis)
        // What the addon provides, e.g. "Catalogs · Streams"; blank when it lists no known resource.
        val provides = AddonProtocol.capabilities(addon)
        if (provides.isNotBlank()) Text(provides, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    // The LazyRow is emitted as a sibling of the Column, not inside it, so AddonPanel's content
    // decides how the two are arranged.
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(vertical = 4.dp),
        content = AddonSettingsLazyRowContent(addon, selected, model, state, context, onConfigure, onBrowse),
    )
}
