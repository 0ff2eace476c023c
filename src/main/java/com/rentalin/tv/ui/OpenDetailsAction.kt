package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

class OpenDetailsAction(
    private val viewModel: RentaLinTvViewModel,
) : (MediaItemUi) -> Unit {
    /**
     * The clicked item is handed to openDetails unchanged, with no checks.
     */
    override fun invoke(item: MediaItemUi) {
        viewModel.openDetails(item)
    }
}
