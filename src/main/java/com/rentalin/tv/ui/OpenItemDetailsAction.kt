/*
 * Callback bound to a single item: each invocation passes that stored item to onOpenDetails.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

internal class OpenItemDetailsAction(
    private val onOpenDetails: (MediaItemUi) -> Unit,
    private val item: MediaItemUi
) : () -> Unit {
    override fun invoke() {
        onOpenDetails(item)
    }
}
