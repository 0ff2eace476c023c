package com.rentalin.tv.ui

import com.rentalin.tv.data.AddonCatalog

/**
 * Keys catalog rows by AddonCatalog.key. Lazy lists need these keys unique.
 */
internal object AddonCatalogKey : (AddonCatalog) -> Any {
    override fun invoke(it: AddonCatalog): Any = it.key
}
