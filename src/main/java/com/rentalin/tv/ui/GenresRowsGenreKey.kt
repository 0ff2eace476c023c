package com.rentalin.tv.ui

import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.contentKey

/** Lazy-grid key for each poster in a genre section. */
internal class GenresRowsGenreKey : (MediaItemUi) -> Any {
    /**
     * Media type is part of the key, so equal content keys of different types stay distinct.
     */
    override fun invoke(mediaItem: MediaItemUi): Any = "genre-${mediaItem.mediaType}-${mediaItem.contentKey}"
}
