/*
 * Fetches source links from all installed addons concurrently, one async child per addon, and
 * merges them in addon order.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.TorrentPreferences
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun TvAddonRepository.sourcesForAddons(
    installed: List<TorrentPreferences.Addon>,
    episode: EpisodeUi?,
    type: String,
    id: String,
    details: MediaDetailsUi,
): List<SourceLink> = coroutineScope {
    installed.map { addon ->
        async {
            sourcesForAddon(episode, addon, type, id, details)
        }
    }
        .awaitAll()
        .flatten()
        .distinctBy { source -> "${source.addonId}:${source.url}" }
}
