/*
 * Builds a key string of the form search-mediaType-contentKey, so two items with equal mediaType
 * and contentKey get equal keys.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.contentKey

internal object SearchItemKeyFunction : (MediaItemUi) -> String {
    override fun invoke(item: MediaItemUi): String {
        return "search-${item.mediaType}-${item.contentKey}"
    }
}
