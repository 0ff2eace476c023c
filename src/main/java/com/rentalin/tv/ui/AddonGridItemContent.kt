package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.rentalin.tv.torrent.TorrentPreferences

/**
 * Draws an install button for the addon at index; index must lie within items, or the lookup
 * throws.
 */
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
