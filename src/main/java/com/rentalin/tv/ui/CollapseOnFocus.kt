/*
 * Focus callback that clears the shared expanded flag when the element or one of its children
 * gains focus.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CollapseOnFocus(
    private val expanded: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (state.hasFocus) expanded.value = false
    }
}
