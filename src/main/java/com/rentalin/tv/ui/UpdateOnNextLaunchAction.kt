/*
 * Callback that forwards each invocation to the view model's updateOnNextLaunch method.
 */
package com.rentalin.tv.ui

internal class UpdateOnNextLaunchAction(
    private val viewModel: RentaLinTvViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.updateOnNextLaunch()
    }
}
