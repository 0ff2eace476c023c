/*
 * Builds a shelf item key by joining the item's addonType and contentKey with a colon.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.contentKey

internal object AddonShelfKey : (MediaItemUi) -> String {
    override operator fun invoke(item: MediaItemUi) =
            item.addonType + ":" + item.contentKey
}
