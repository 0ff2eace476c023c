package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaRow

/**
 * Draws one card of a row: a progress card when continue watching, otherwise a poster card.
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
        val mediaItem = row.items[index]
        if (isContinueWatching) {
            // Only the first card takes the shared requester, so requesting it focuses index 0;
            // later cards get null.
            val focusRequester = if (index == 0) firstPosterFocusRequester else null
            // Remembered by both callbacks and the item, so recompositions keep the same lambda
            // until one changes.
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
            // Same first-card focus rule as the continue-watching branch.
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
                onContentFocus = focusPreview,
                cardWidth = cardWidth,
                onOpenDetails = openDetails,
            )
        }
    }
}
