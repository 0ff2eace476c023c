/*
 * Builds a row item's lazy key from its media type and content key, joined by a hyphen.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaRow
import com.rentalin.tv.data.contentKey

internal class MediaRowSectionKey(
    private val row: MediaRow,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        row.items[index].mediaType.toString() + "-" + row.items[index].contentKey
}
