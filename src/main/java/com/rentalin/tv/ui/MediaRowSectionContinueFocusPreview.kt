package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

/** Reports content focus and previews the focused item. */
internal class MediaRowSectionContinueFocusPreview(
    private val onContentFocus: () -> Unit,
    private val onPreview: (MediaItemUi) -> Unit,
    private val item: MediaItemUi,
) : () -> Unit {
    /**
     * Content focus is reported first, then the item is previewed.
     */
    override fun invoke() {
        onContentFocus()
        onPreview(item)
    }
}
