/*
 * Forwards the index unchanged to the view model's startPlayback; there is no bounds check.
 */
package com.rentalin.tv.ui

class StartPlaybackAction(
    private val viewModel: RentaLinTvViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.startPlayback(index)
    }
}
