/*
 * Keys a media item as its media type and content key, joined by a colon.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.contentKey

private object MediaItemContentKey : Function1<MediaItemUi, String> {
    override fun invoke(item: MediaItemUi): String = "${item.mediaType}:${item.contentKey}"
}
