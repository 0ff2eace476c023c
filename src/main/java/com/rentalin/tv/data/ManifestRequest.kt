/*
 * Holds one saved add-on and, when invoked, returns its manifest as AddonProtocol fetches it.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.AddonProtocol
import com.rentalin.tv.torrent.TorrentPreferences
import org.json.JSONObject

/**
 * Wraps the manifest request as a block so io can run it.
 */
internal class ManifestRequest(private val saved: TorrentPreferences.Addon) : Function0<JSONObject> {
    override fun invoke(): JSONObject {
        return AddonProtocol.manifest(saved)
    }
}
