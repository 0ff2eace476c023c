/*
 * Renders install buttons for addons, either as one lazy grid cell picked by index or as a
 * standalone card. AddonGridItemContent looks its addon up in items and labels the button inline,
 * while AddonCard stacks the button over an optional description and routes the click through a
 * remembered AddonCardInstallAction.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.rentalin.tv.torrent.TorrentPreferences

class AddonGridItemContent(
    private val items: List<TorrentPreferences.Addon>,
    private val onInstall: (TorrentPreferences.Addon) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val addon = items[index]
        Button(
            onClick = { onInstall(addon) },
            content = { Text("Install ${addon.name}") }
        )
    }
}

/**
 * One addon listed by an "addon_catalog" resource: its install button over its description.
 */
@Composable
fun AddonCard(addon: TorrentPreferences.Addon, onInstall: (TorrentPreferences.Addon) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Remembered per callback and addon, so recompositions with the same pair reuse one
        // action.
        Button(
            onClick = remember(onInstall, addon) { AddonCardInstallAction(onInstall, addon) },
            modifier = Modifier.fillMaxWidth(),
            content = { InstallButtonLabel(addon)(this) }
        )
        // Blank descriptions are left out; others are cut at three lines with an ellipsis.
        if (addon.description.isNotBlank()) {
            Text(addon.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}
