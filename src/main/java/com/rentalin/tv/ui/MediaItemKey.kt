/*
 * Keys a media item as addon type, colon, then content key.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.contentKey

object MediaItemKey : (MediaItemUi) -> String {
    override fun invoke(item: MediaItemUi) = "${item.addonType}:${item.contentKey}"
}
