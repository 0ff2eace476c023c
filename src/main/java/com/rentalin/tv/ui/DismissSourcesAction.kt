/*
 * A no-argument function object; each call is handed to the view model's dismissSources.
 */
package com.rentalin.tv.ui

class DismissSourcesAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSources()
    }
}
