/*
 * Asks the view model to install the URL held in urlState, then hides the install UI.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

private class AddonInstallClick(
    private val vm: RentaLinTvViewModel,
    private val urlState: MutableState<String>,
    private val showInstallState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.installAddon(urlState.value)
        showInstallState.value = false
    }
}
