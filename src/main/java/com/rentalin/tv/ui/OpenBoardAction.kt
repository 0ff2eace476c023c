/*
 * A no-argument function object; each call is handed to the view model's openBoard.
 */
package com.rentalin.tv.ui

class OpenBoardAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openBoard()
    }
}
