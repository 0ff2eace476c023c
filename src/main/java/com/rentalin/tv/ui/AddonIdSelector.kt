/*
 * Maps an addon to its id, usable as AddonGridKeySelector's key function.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.torrent.TorrentPreferences

object AddonIdSelector : (TorrentPreferences.Addon) -> String {
    override fun invoke(addon: TorrentPreferences.Addon) = addon.id
}
