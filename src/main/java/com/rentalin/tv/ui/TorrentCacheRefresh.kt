/*
 * Clears the torrent cache on the IO dispatcher, shows the outcome message, refreshes the usage
 * label, and then clears the busy flag.
 */
package com.rentalin.tv.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.rentalin.tv.torrent.TorrentCache

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshTorrentCache(
    app: Context,
    message: MutableState<String>,
    usage: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    message.value = withContext(Dispatchers.IO) {
        try {
            TorrentCache.clear(app)
            "Inactive torrent cache cleared. Playing videos were kept."
        } catch (error: IOException) {
            // Only an IOException becomes a message; any other exception propagates and skips both
            // the usage refresh and the busy reset.
            error.message ?: "Could not clear torrent cache."
        }
    }
    // Usage is read after clearing, so the label reflects the cleared cache.
    usage.value = withContext(Dispatchers.IO) { torrentUsageLabel(app) }
    busy.value = false
}
