/*
 * Builds the lazy list rows for a choice picker, one PhantomChoice per item, and marks a row
 * selected when its text equals value.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

private class ChoiceOptionItems(
    private val items: List<String>,
    private val value: String,
    private val choose: (Int) -> Unit,
    private val current: Int,
    private val focus: FocusRequester,
    private val open: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(items.size) { idx ->
            PhantomChoice(
                items[idx],
                items[idx] == value,
                {
                    choose(idx)
                    // The index is reported before the picker closes, so choose runs while open is
                    // still true.
                    open.value = false
                },
                if (idx == current) Modifier.focusRequester(focus) else Modifier
            )
        }
    }
}
