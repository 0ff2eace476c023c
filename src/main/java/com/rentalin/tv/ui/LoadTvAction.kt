/*
 * A no-argument function object; each call goes straight to the view model's loadTv.
 */
package com.rentalin.tv.ui

class LoadTvAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadTv()
    }
}
