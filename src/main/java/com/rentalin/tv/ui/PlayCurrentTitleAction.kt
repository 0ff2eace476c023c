/*
 * A no-argument function object that forwards every invocation to the view model's
 * playCurrentTitle.
 */
package com.rentalin.tv.ui

class PlayCurrentTitleAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.playCurrentTitle()
    }
}
