/*
 * A no-argument function object; each call is passed on to the view model's loadHome.
 */
package com.rentalin.tv.ui

class LoadHomeAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadHome()
    }
}
