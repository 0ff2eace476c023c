/*
 * Callback that forwards each invocation to the view model's skipUpdateVersion method.
 */
package com.rentalin.tv.ui

internal class SkipUpdateVersionAction(
    private val viewModel: RentaLinTvViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.skipUpdateVersion()
    }
}
