/*
 * Closes a choice picker by setting its shared open flag to false.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

private class ChoiceOptionDismiss(private val open: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        open.value = false
    }
}
