/*
 * A click callback that sets the shared provider selection to null, so no provider stays chosen.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

internal class AddonSourcePickerClearAction(
    private val provider: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        provider.value = null
    }
}
