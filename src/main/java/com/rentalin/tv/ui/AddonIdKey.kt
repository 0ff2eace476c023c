/*
 * A singleton function object that maps an addon to its id string.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.torrent.TorrentPreferences

private object AddonIdKey : (TorrentPreferences.Addon) -> String {
    override fun invoke(addon: TorrentPreferences.Addon): String = addon.id
}
