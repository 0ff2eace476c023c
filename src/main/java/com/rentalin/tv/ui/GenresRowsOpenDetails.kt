package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

/** Opens the details of one poster in a genre section. */
internal class GenresRowsOpenDetails(
    private val onOpenDetails: (MediaItemUi) -> Unit,
    private val item: MediaItemUi,
) : () -> Unit {
    /**
     * Binds one item, giving the card a click callback with no argument.
     */
    override fun invoke() {
        onOpenDetails(item)
    }
}
