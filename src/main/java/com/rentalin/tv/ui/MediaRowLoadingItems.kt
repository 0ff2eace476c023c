package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyListScope

/** Eight placeholder cards shown while a row loads. */
internal class MediaRowLoadingItems : (LazyListScope) -> Unit {
    override fun invoke(rowContent: LazyListScope) {
        // Always eight, however many items the row later holds.
        rowContent.items(count = 8, itemContent = { LoadingPosterCard() })
    }
}
