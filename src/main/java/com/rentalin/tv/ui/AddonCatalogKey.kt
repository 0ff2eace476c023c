/*
 * Wraps a per-item key function for index-based lazy lists, and uses each catalog's own key as its
 * list key.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.MediaItemUi

private class AddonCatalogIndexKey(
    private val key: (MediaItemUi) -> Any,
    private val items: List<MediaItemUi>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

internal object AddonCatalogKey : (AddonCatalog) -> Any {
    override fun invoke(catalog: AddonCatalog): Any = catalog.key
}
