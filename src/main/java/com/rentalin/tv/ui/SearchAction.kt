/*
 * Hands the query string to the view model's search exactly as given, with no trimming.
 */
package com.rentalin.tv.ui

class SearchAction(
    private val viewModel: RentaLinTvViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.search(query)
    }
}
