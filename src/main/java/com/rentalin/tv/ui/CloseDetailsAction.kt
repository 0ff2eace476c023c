/*
 * A no-argument function object; each call goes straight to the view model's closeDetails.
 */
package com.rentalin.tv.ui

class CloseDetailsAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeDetails()
    }
}
