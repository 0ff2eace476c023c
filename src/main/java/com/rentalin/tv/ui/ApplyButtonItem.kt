package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ApplyButtonItem(
    private val page: MutableIntState,
    private val applied: MutableState<Map<String, String>>,
    private val extras: MutableState<Map<String, String>>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // The action is remembered, but it reads extras only when clicked, so later edits are
        // still applied.
        remember(page, applied, extras) { ApplyFiltersAction(page, extras, applied) }.let { apply -> Button(onClick = apply) { Text("Apply") } }
    }
}
