/*
 * Binds one media item into a no-argument action that calls onOpen.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

class OpenItemAction(
    private val onOpen: (MediaItemUi) -> Unit,
    private val item: MediaItemUi
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
