package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

internal class OpenDetailsAction(
    private val viewModel: RentaLinTvViewModel
) : (MediaItemUi) -> Unit {
    /**
     * Passes the chosen item to the view model unchanged, with no checks.
     */
    override fun invoke(item: MediaItemUi) {
        viewModel.openDetails(item)
    }
}
