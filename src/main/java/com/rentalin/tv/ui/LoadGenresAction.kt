/*
 * A no-argument function object; each call goes straight to the view model's loadGenres.
 */
package com.rentalin.tv.ui

class LoadGenresAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadGenres()
    }
}
