/*
 * A no-argument function object; each call reaches the view model's closeSeasonPicker directly.
 */
package com.rentalin.tv.ui

class CloseSeasonPickerAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeSeasonPicker()
    }
}
