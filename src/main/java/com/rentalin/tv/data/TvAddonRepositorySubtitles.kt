package com.rentalin.tv.data

import com.rentalin.tv.torrent.TorrentPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex

/**
 * Fetches subtitle tracks from every installed addon, one request per
 * addon, handing [onResults] to each request.
 * Returns the combined list, de-duplicated by URL, once every addon is done.
 */
internal suspend fun CoroutineScope.subtitlesFromAddons(
    repository: TvAddonRepository,
    onResults: (List<SubtitleUi>) -> Unit,
    type: String,
    id: String,
    source: SourceLink?,
): List<SubtitleUi> {
    // Every concurrent request writes results into this one shared list and is handed the same
    // lock.
    val seen = mutableListOf<SubtitleUi>()
    val lock = Mutex()
    TorrentPreferences.addons(repository.context).map { addon ->
        async {
            repository.subtitlesForAddon(addon, type, id, source, lock, seen, onResults)
        }
    }.awaitAll()
    // Duplicates across addons survive until here. distinctBy keeps the first track seen for each
    // URL.
    return seen
        .distinctBy { it.url }
}
