/*
 * Renders a single action that passes the addon's manifest string to onConfigure, leaving the
 * caller to decide what to do with the link.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentalin.tv.torrent.TorrentPreferences

@Composable
internal fun LazyItemScope.PasteLinkItem(
    addon: TorrentPreferences.Addon,
    onConfigure: (String) -> Unit,
) {
    CinemaAction(
        label = "Paste configured link",
        onClick = { onConfigure(addon.manifest) },
    )
}
