/*
 * A no-argument function object that forwards every invocation to the view model's loadFavorites.
 */
package com.rentalin.tv.ui

class LoadFavoritesAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadFavorites()
    }
}
