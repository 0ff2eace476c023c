/*
 * Callback that sets the shared browsed-catalog state to null, so anything reading that state
 * recomposes with no catalog.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.AddonCatalog

internal class ClearBrowsedCatalogAction(
    private val browsedCatalog: MutableState<AddonCatalog?>
) : () -> Unit {
    override fun invoke() {
        browsedCatalog.value = null
    }
}
