/*
 * Renders one toggle action for an addon: when installed it uninstalls through the view model,
 * otherwise it installs from the addon's manifest.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentalin.tv.torrent.TorrentPreferences

@Composable
internal fun LazyItemScope.AddonInstallItem(
    installed: Boolean,
    state: RentaLinTvState,
    vm: RentaLinTvViewModel,
    addon: TorrentPreferences.Addon,
) {
    // Disabled while state.addonBusy is true; selected only when the addon isn't installed.
    CinemaAction(
        label = if (installed) "Uninstall" else "Install",
        onClick = {
            if (installed) {
                vm.removeAddon(addon)
            } else {
                // Installing takes only the manifest string, while removal takes the whole addon.
                vm.installAddon(addon.manifest)
            }
        },
        selected = !installed,
        enabled = !state.addonBusy,
    )
}
