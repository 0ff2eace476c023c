package com.rentalin.tv.data

import com.rentalin.tv.torrent.AddonMetadata
import com.rentalin.tv.torrent.TorrentPreferences
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DetailsMetadataLambda(
    private val addons: List<TorrentPreferences.Addon>,
    private val type: String,
    private val item: MediaItemUi,
    private val meta: Ref.ObjectRef<JSONObject?>,
) : Function0<JSONObject> {
    override fun invoke(): JSONObject {
        // meta.element is read when the block runs, so a value set in the ref after construction
        // is used.
        return AddonMetadata.load(addons, type, item.contentKey, meta.element)
    }
}
