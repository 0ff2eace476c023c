package com.rentalin.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentalin.tv.torrent.TorrentPreferences

@Composable
internal fun LazyItemScope.ConfigureItem(
    context: Context,
    addon: TorrentPreferences.Addon,
    onConfigure: (String) -> Unit,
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
                onConfigure(addon.manifest)
            }
        },
    )
}
