/*
 * Defers a details-screen metadata load: invoking it hands the add-on list, the type, the item's
 * contentKey and any metadata already known to AddonMetadata.load.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.AddonMetadata
import com.rentalin.tv.torrent.TorrentPreferences
import org.json.JSONObject

internal class DetailsMetadataRequest(
    private val addons: List<TorrentPreferences.Addon>,
    private val type: String,
    private val item: MediaItemUi,
    private val meta: JSONObject?,
) : Function0<JSONObject> {
    override fun invoke(): JSONObject {
        return AddonMetadata.load(addons, type, item.contentKey, meta)
    }
}
