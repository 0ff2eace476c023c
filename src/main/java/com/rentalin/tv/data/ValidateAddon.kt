/*
 * When invoked, normalizes the URL, reads its manifest details, and builds an addon whose id comes
 * from the normalized base rather than the raw URL.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.AddonRepository
import com.rentalin.tv.torrent.TorrentPreferences

internal class ValidateAddon(private val url: String) :
    () -> TorrentPreferences.Addon {
    override fun invoke(): TorrentPreferences.Addon {
        val base = AddonRepository.normalize(url)
        val m = AddonRepository.manifestDetails(base)
        // Missing name, version or description fields become empty strings.
        val addon = TorrentPreferences.Addon(
                TorrentPreferences.stableId(base),
                base,
                m.optString("name"),
                m.optString("version"),
                m.optString("description"),
            )
        addon.info = m
        return addon
    }
}
