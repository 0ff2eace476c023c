package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentalin.tv.torrent.TorrentPreferences

@Composable
private fun LazyItemScope.PasteLinkItem(
    addon: TorrentPreferences.Addon,
    urlDelegate: MutableState<String>,
    showInstallDelegate: MutableState<Boolean>,
) {
    // Prefills the install field with this addon's manifest link, then opens the install entry.
    CinemaAction(
        label = "Paste configured link",
        onClick = {
            setUrl(urlDelegate, addon.manifest)
            setShowInstall(showInstallDelegate, true)
        },
    )
}
