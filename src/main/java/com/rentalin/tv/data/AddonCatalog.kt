/*
 * Wraps one addon's raw catalog JSON text and derives its id, type, display name and composite key
 * from it.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.TorrentPreferences
import org.json.JSONObject

data class AddonCatalog(
    val addon: TorrentPreferences.Addon,
    val data: String,
    val resource: String = "catalog"
) {
    /**
     * Parses data again on each access, so malformed text makes id, type, key and name throw.
     */
    val json: JSONObject get() = JSONObject(data)
    val id: String get() = json.optString("id")
    val type: String get() = json.optString("type")
    val key: String get() = "${addon.id}:$resource:$type:$id"
    val catalogId: String get() = key
    val name: String get() = "${addon.name} · ${json.optString("name", id)}"
}
