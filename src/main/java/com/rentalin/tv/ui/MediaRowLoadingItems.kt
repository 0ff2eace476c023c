package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Eight placeholder cards shown while a row loads. */
internal class MediaRowLoadingItems : (LazyListScope) -> Unit {
    override fun invoke(rowContent: LazyListScope) {
        // Always eight, however many items the row later holds.
        rowContent.items(count = 8, itemContent = { LoadingPosterCard() })
    }
}

/** A row of placeholder posters; nothing in it takes focus. */
@Composable
fun MediaRowLoadingSection() {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp), userScrollEnabled = false, content = MediaRowLoadingItems())
}

/** A loading home row: a title placeholder over placeholder posters. */
@Composable
internal fun LoadingRow() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ShimmerBlock(Modifier.width(180.dp).height(22.dp), radius = 6.dp)
        MediaRowLoadingSection()
    }
}
