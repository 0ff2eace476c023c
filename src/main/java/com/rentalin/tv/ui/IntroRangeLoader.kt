/*
 * Suspend loader that returns IntroDb's LongArray for the given imdb and the episode's season and
 * episode numbers, or null when IntroDb yields null.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.EpisodeUi
import com.rentalin.tv.torrent.IntroDb
import kotlinx.coroutines.CoroutineScope

internal class IntroRangeLoader(
    private val imdb: String,
    private val episode: EpisodeUi
) : suspend (CoroutineScope) -> LongArray? {
    override suspend operator fun invoke(scope: CoroutineScope): LongArray? {
        return IntroDb.load(imdb, episode.seasonNumber, episode.episodeNumber)
    }
}
