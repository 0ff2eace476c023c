/*
 * Callback that writes false into the shared navExpanded state each time it is invoked.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState

internal class CloseNavMenuAction(
    private val navExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        navExpanded.value = false
    }
}
