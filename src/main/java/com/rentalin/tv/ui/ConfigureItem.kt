package com.rentalin.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentalin.tv.torrent.TorrentPreferences

@Composable
private fun LazyItemScope.ConfigureItem(
    context: Context,
    addon: TorrentPreferences.Addon,
    urlDelegate: MutableState<String>,
    showInstallDelegate: MutableState<Boolean>,
) {
    CinemaAction(
        label = "Configure",
        onClick = {
            // Open the addon's configure page; if nothing can open it, offer to paste the link instead
            try {
                // The URL swaps a trailing "manifest.json" for "configure", so
                // ".../x/manifest.json" becomes ".../x/configure". Without that suffix,
                // "configure" is simply appended.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(addon.manifest.removeSuffix("manifest.json") + "configure")))
            } catch (_: Exception) {
                setUrl(urlDelegate, addon.manifest)
                setShowInstall(showInstallDelegate, true)
            }
        },
    )
}
