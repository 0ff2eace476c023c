/*
 * Callback that forwards each invocation to the view model's dismissUpdateMessage method.
 */
package com.rentalin.tv.ui

internal class DismissUpdateMessageAction(
    private val viewModel: RentaLinTvViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissUpdateMessage()
    }
}
