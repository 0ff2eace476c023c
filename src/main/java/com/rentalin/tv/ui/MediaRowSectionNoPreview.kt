/*
 * A preview callback that ignores its item; RowSection passes it to every card.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

internal class MediaRowSectionNoPreview : (MediaItemUi) -> Unit {
    override fun invoke(item: MediaItemUi) = Unit
}
