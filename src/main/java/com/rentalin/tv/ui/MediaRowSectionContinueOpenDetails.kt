/*
 * Binds one item to the details callback so the card gets a no-argument click handler.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

internal class MediaRowSectionContinueOpenDetails(
    private val onOpenDetails: (MediaItemUi) -> Unit,
    private val item: MediaItemUi,
) : () -> Unit {
    override fun invoke() {
        onOpenDetails(item)
    }
}
