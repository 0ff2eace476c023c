/*
 * A no-argument function object that forwards every invocation to the view model's loadMovies.
 */
package com.rentalin.tv.ui

class LoadMoviesAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMovies()
    }
}
