/*
 * Looks up a media item's poster path from TrackingLibrary metadata, returning null whenever the
 * lookup throws.
 */
package com.rentalin.tv.ui

import android.content.Context
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.torrent.TrackingLibrary

internal suspend fun trackingPosterPath(context: Context, item: MediaItemUi): String? =
    runCatching {
        // Tv items use the tv/ prefix and every other type uses movie/, so id 42 as Tv becomes
        // tv/42.
        val endpoint = if (item.mediaType == MediaType.Tv) "tv/${item.id}" else "movie/${item.id}"
        TrackingLibrary.metadata(context, endpoint).optString("poster_path")
    }.getOrNull()
