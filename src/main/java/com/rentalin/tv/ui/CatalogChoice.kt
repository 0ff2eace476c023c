package com.rentalin.tv.ui

import com.rentalin.tv.data.AddonCatalog

internal class CatalogChoice(
    private val labels: List<String>,
    private val chooseCatalog: (String) -> Unit,
    private val catalogs: List<AddonCatalog>,
) : (String) -> Unit {
    override fun invoke(label: String) {
        // label must be one of labels; otherwise index is -1 and catalogs[-3] throws.
        val index = labels.indexOf(label)
        // The first two labels are the built-in Popular and Trending entries.
        chooseCatalog(if (index == 0) "popular" else if (index == 1) "trending" else catalogs[index - 2].key)
    }
}
