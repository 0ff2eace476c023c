package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CollapseOnFocus(
    private val expanded: MutableState<Boolean>,
) : (FocusState) -> Unit {
    /**
     * Only collapses when focus arrives; losing focus leaves expanded unchanged.
     */
    override fun invoke(p1: FocusState) {
        if (p1.hasFocus) expanded.value = false
    }
}
