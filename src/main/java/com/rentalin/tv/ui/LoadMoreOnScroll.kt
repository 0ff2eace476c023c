package com.rentalin.tv.ui

import kotlinx.coroutines.flow.FlowCollector

// Requests the next page once the last visible item is within five of the end.
private class LoadMoreOnScroll(
    private val state: DiscoverState,
    private val onMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items this fires from index 15; -1 (nothing laid out) never fires.
        if (value >= state.items.size - 5 &&
            value >= 0 &&
            state.more &&
            !state.loading &&
            state.error == null
        ) {
            onMore()
        }
    }
}
