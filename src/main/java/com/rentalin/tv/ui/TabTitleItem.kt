package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentalin.tv.torrent.TorrentPreferences

@Composable
private fun LazyItemScope.TabTitleItem(entries: List<TorrentPreferences.Addon>, tabDelegate: MutableState<String>) {
    // The header shows the selected tab, then the entry count. For example, three entries give "…
    // · 3 addons".
    Text("${selectedTab(tabDelegate)} · ${entries.size} addons", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
}
