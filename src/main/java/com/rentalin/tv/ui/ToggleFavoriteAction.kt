/*
 * A no-argument function object; each call is handed to the view model's toggleFavorite.
 */
package com.rentalin.tv.ui

class ToggleFavoriteAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite()
    }
}
