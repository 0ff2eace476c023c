/*
 * Shows a heading with the tab name and entry count, such as "Movies · 3 addons" for three
 * entries, in the muted titleMedium style.
 */
package com.rentalin.tv.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.rentalin.tv.torrent.TorrentPreferences

@Composable
fun AddonList(entries: List<TorrentPreferences.Addon>, tab: String) {
    Text("$tab · ${entries.size} addons", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
}
