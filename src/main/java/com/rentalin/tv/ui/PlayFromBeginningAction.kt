/*
 * A no-argument function object; each call goes straight to the view model's playFromBeginning.
 */
package com.rentalin.tv.ui

class PlayFromBeginningAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.playFromBeginning()
    }
}
