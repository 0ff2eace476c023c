/*
 * Defers loading a title's metadata from the given add-ons by type and id, as a block that returns
 * the resulting JSONObject when invoked.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.AddonMetadata
import com.rentalin.tv.torrent.TorrentPreferences
import org.json.JSONObject

internal class EnrichMetaRequest(
    private val addons: List<TorrentPreferences.Addon>,
    private val type: String,
    private val id: String,
) : Function0<JSONObject> {
    override fun invoke(): JSONObject {
        // No earlier metadata is passed in; load always starts from an empty JSONObject.
        return AddonMetadata.load(addons, type, id, JSONObject())
    }
}
