/*
 * A key function that ignores its item and always returns null.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi

object AddonShelfNullKey : (MediaItemUi) -> Nothing? {
    override operator fun invoke(item: MediaItemUi): Nothing? = null
}
