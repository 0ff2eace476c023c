/*
 * A no-argument function object; each call is passed on to the view model's closePlayer.
 */
package com.rentalin.tv.ui

class ClosePlayerAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closePlayer()
    }
}
