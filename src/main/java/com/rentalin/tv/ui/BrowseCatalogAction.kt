/*
 * Stores the picked catalog in the shared Compose state, replacing any earlier choice, so readers
 * of that state recompose.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

import com.rentalin.tv.data.AddonCatalog

class BrowseCatalogAction(
    private val browsedCatalog: MutableState<AddonCatalog?>,
) : (AddonCatalog) -> Unit {
    override fun invoke(catalog: AddonCatalog) {
        browsedCatalog.value = catalog
    }
}
