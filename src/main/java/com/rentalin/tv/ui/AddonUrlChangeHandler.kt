/*
 * Writes each edited URL into urlState, which AddonInstallClick reads when it is given the same
 * state.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

private class AddonUrlChangeHandler(private val urlState: MutableState<String>) : (String) -> Unit {
    override fun invoke(url: String) {
        urlState.value = url
    }
}
