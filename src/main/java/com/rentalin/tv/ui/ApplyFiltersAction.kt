package com.rentalin.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ApplyFiltersAction(
    private val page: MutableIntState,
    private val extras: MutableState<Map<String, String>>,
    private val applied: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        // Results restart from the first page whenever filters are applied.
        page.intValue = 0
        // Blank values mean "Any" and are left out.
        applied.value = extras.value.filterValues { it.isNotBlank() }
    }
}
