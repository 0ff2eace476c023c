/*
 * Builds one titled home row. RowSection picks the card size and the focus target, then
 * MediaRowSectionItem draws each index as either a landscape progress card or a portrait poster.
 * Callbacks are wrapped per item and remembered, so cards see stable lambdas across
 * recompositions. Only index 0 of a row gets a focus requester, and row 0 shares the caller's
 * first-poster requester.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaRow

/**
 * Holds everything a row's cells need, so one instance can serve every index of a LazyRow.
 */
internal class MediaRowSectionItem(
    private val row: MediaRow,
    private val isContinueWatching: Boolean,
    private val firstPosterFocusRequester: FocusRequester,
    private val onContentFocus: () -> Unit,
    private val onPreview: (MediaItemUi) -> Unit,
    private val cardWidth: Dp,
    private val onOpenDetails: (MediaItemUi) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the row's items, so it must be below row.items.size.
        val mediaItem = row.items[index]
        if (isContinueWatching) {
            // Only the first card is a focus target; later cards get null.
            val focusRequester = if (index == 0) firstPosterFocusRequester else null
            // Keyed on the three inputs it captures, so focus reports the current item.
            val focusPreview = remember(onContentFocus, onPreview, mediaItem) {
                MediaRowSectionContinueFocusPreview(onContentFocus, onPreview, mediaItem)
            }
            val openDetails = remember(onOpenDetails, mediaItem) {
                MediaRowSectionContinueOpenDetails(onOpenDetails, mediaItem)
            }
            WatchProgressCard(
                item = mediaItem,
                focusRequester = focusRequester,
                onContentFocus = focusPreview,
                cardWidth = cardWidth,
                onOpenDetails = openDetails,
            )
        } else {
            val focusRequester = if (index == 0) firstPosterFocusRequester else null
            val focusPreview = remember(onContentFocus, onPreview, mediaItem) {
                MediaRowSectionPosterFocusPreview(onContentFocus, onPreview, mediaItem)
            }
            val openDetails = remember(onOpenDetails, mediaItem) {
                MediaRowSectionPosterOpenDetails(onOpenDetails, mediaItem)
            }
            PosterCard(
                item = mediaItem,
                focusRequester = focusRequester,
                onFocus = focusPreview,
                cardWidth = cardWidth,
                cardHeight = cardWidth * 1.5f,
                onClick = openDetails,
            )
        }
    }
}

/**
 * One titled home row. "Continue Watching" gets landscape progress cards, every other row
 * posters. Only row 0 takes the shared first-poster requester, which the hero's Down move targets.
 */
@Composable
internal fun RowSection(
    row: MediaRow,
    rowIndex: Int,
    firstPosterFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    onOpenDetails: (MediaItemUi) -> Unit,
    onContentFocus: () -> Unit,
    compact: Boolean,
) {
    // The row type is chosen by exact title match; any other title, even one differing only in
    // case, gets posters.
    val isContinueWatching = row.title == "Continue Watching"
    // Remembered so that rows after the first keep one requester across recompositions.
    val ownRequester = remember { FocusRequester() }
    val firstRequester = if (rowIndex == 0) firstPosterFocusRequester else ownRequester
    // Continue Watching cards are 220.dp when compact and 280.dp otherwise; other rows use
    // posterWidth.
    val cardWidth = if (isContinueWatching) (if (compact) 220.dp else 280.dp) else posterWidth(compact)
    // The preview callback is always a do-nothing instance here, so focusing a card only reports
    // onContentFocus.
    val itemContent = remember(row, isContinueWatching, firstRequester, onContentFocus, cardWidth, onOpenDetails) {
        MediaRowSectionItem(row, isContinueWatching, firstRequester, onContentFocus, MediaRowSectionNoPreview(), cardWidth, onOpenDetails)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp)) {
        Text(
            text = row.title,
            color = Color.White,
            fontSize = if (compact) 18.sp else 22.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 8.dp),
        )
        // The start padding leaves room for the focused card's scale and border.
        LazyRow(
            contentPadding = PaddingValues(start = 8.dp, top = 8.dp, end = 48.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 14.dp else 18.dp),
        ) {
            // Items are keyed by media type and content key, so focus and item state follow an
            // item when the list changes.
            items(row.items.size, key = MediaRowSectionKey(row)) { index -> itemContent.invoke(this, index) }
        }
    }
}
