/*
 * A no-argument function object that, each time it is called, writes its catalog entry into the
 * shared MutableState.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.AddonCatalog

private class SelectCatalogAction(
    private val entry: AddonCatalog,
    private val catalogDelegate: MutableState<AddonCatalog?>,
) : () -> Unit {
    override fun invoke() { catalogDelegate.value = entry }
}
