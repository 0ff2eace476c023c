/*
 * Fetches one page of an add-on catalog as a deferred block. Invoking it sends a catalog request
 * with the given extras, maps each entry of the metas array to a MediaItemUi, and returns those
 * items together with the raw entry count.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.AddonProtocol
import org.json.JSONArray

internal class CatalogPageRequest(
    private val c: AddonCatalog,
    private val extras: Map<String, String?>,
) : Function0<Pair<List<MediaItemUi>, Int>> {
    override fun invoke(): Pair<List<MediaItemUi>, Int> {
        val raw: JSONArray? = AddonProtocol.request(
            c.addon,
            "catalog",
            c.type,
            c.id,
            extras
        ).optJSONArray("metas")
        // A reply whose metas is missing or not an array fails the page instead of giving an empty
        // one.
        if (raw == null) throw IllegalStateException("Missing catalog")
        val metas = raw.objects()
        // The second value is raw.length(), counted before unparseable items are dropped and
        // addonType:contentKey duplicates removed, so it can exceed the list size.
        return metas.mapNotNull { item -> TvAddonRepository.media(item, c.type) }
            .distinctBy { item -> "${item.addonType}:${item.contentKey}" } to raw.length()
    }
}
