/*
 * A zero-argument click callback that stores one item and passes it to onOpen when invoked.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

internal class AddonShelfOpenAction(
    private val onOpen: (MediaItemUi) -> Unit,
    private val item: MediaItemUi,
) : () -> Unit {
    override operator fun invoke() {
        onOpen(item)
    }
}
