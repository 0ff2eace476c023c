/*
 * Binds one poster's item to the details callback as a no-argument click handler.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

internal class MediaRowSectionPosterOpenDetails(
    private val onOpenDetails: (MediaItemUi) -> Unit,
    private val item: MediaItemUi,
) : () -> Unit {
    override fun invoke() {
        onOpenDetails(item)
    }
}
