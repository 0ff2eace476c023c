package com.rentalin.tv.data

import com.rentalin.tv.torrent.TorrentPreferences
import java.util.concurrent.CancellationException

internal suspend fun TvAddonRepository.loadManifest(saved: TorrentPreferences.Addon): TorrentPreferences.Addon {
    manifests[saved.id]?.let { return it }

    // The manifest is only fetched to check that the addon answers; the saved entry is what gets cached.
    return try {
        io(ManifestRequest(saved))
        manifests.put(saved.id, saved)
        saved
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed fetch still returns saved but leaves it uncached, so the next call fetches
        // again.
        saved
    }
}
