/*
 * A no-argument function object that forwards every invocation to the view model's closeSearch.
 */
package com.rentalin.tv.ui

class CloseSearchAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeSearch()
    }
}
