/*
 * A focus handler for poster cards: it reports content focus first, then previews the bound item.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

internal class MediaRowSectionPosterFocusPreview(
    private val onContentFocus: () -> Unit,
    private val onPreview: (MediaItemUi) -> Unit,
    private val item: MediaItemUi,
) : () -> Unit {
    override fun invoke() {
        onContentFocus()
        onPreview(item)
    }
}
