package com.rentalin.tv.ui

internal class ApplyFiltersAction(
    private val extras: Map<String, String>,
    private val onApply: (Map<String, String>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Blank values mean "Any" and are left out. The caller restarts results from the first
        // page.
        onApply(extras.filterValues { it.isNotBlank() })
    }
}
