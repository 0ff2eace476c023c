/*
 * A click callback that writes the given source's addonId into the shared provider state, making
 * that addon the selected provider.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.SourceLink

internal class AddonSourcePickerSelectAction(
    private val source: SourceLink,
    private val provider: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        provider.value = source.addonId
    }
}
