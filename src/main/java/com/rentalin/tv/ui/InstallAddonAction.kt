/*
 * AddonCardInstallAction binds one addon into a no-argument click, while InstallAddonAction
 * forwards any addon's manifest to the view model.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.torrent.TorrentPreferences

class AddonCardInstallAction(
    private val onInstall: (TorrentPreferences.Addon) -> Unit,
    private val a: TorrentPreferences.Addon
) : () -> Unit {
    override fun invoke() = onInstall(a)
}

class InstallAddonAction(
    private val viewModel: RentaLinTvViewModel,
) : (TorrentPreferences.Addon) -> Unit {
    override fun invoke(addon: TorrentPreferences.Addon) {
        viewModel.installAddon(addon.manifest)
    }
}
