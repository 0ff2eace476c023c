/*
 * Fetches one addon's subtitles, appends them to the caller's list and reports the merged list
 * after each batch.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.TorrentPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun TvAddonRepository.subtitlesForAddon(
    savedAddon: TorrentPreferences.Addon,
    type: String,
    id: String,
    source: SourceLink?,
    resultLock: Mutex,
    found: MutableList<SubtitleUi>,
    onResults: (List<SubtitleUi>) -> Unit,
) {
    // A manifest cached under the addon id takes precedence over the saved entry.
    val addon = manifests[savedAddon.id] ?: savedAddon
    val batch = try {
        io(SubtitlesRequest(addon,this@subtitlesForAddon,type,id,source))
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        emptyList()
    }

    // Locking serializes appends and callbacks; only the first subtitle for each URL is reported.
    resultLock.withLock {
        found += batch
        onResults(found.distinctBy { it.url })
    }
}
