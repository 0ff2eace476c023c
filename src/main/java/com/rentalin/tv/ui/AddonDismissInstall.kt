/*
 * Hides the install UI by setting the shared showInstallState flag to false.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

private class AddonDismissInstall(private val showInstallState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showInstallState.value = false
    }
}
