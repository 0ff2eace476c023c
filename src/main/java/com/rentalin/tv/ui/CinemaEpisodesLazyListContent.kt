/*
 * Fills a lazy list with one SeriesEpisodeCard per entry in state.episodes. Each card is told
 * whether it equals episode and whether its season and episode pair is in watched, and each gets
 * two callbacks: one stores its episode in previewDelegate, the other passes it to onPlayEpisode.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.EpisodeUi

class CinemaEpisodesLazyListContent(
    private val state: RentaLinTvState,
    private val episode: EpisodeUi?,
    private val watched: Set<Pair<Int, Int>>,
    private val previewDelegate: MutableState<EpisodeUi?>,
    private val onPlayEpisode: (EpisodeUi) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Lazy list keys must be unique, so two episodes sharing season and episode numbers (both
        // keyed "1:2", say) would clash.
        scope.items(state.episodes, key = { "${it.seasonNumber}:${it.episodeNumber}" }) { ep ->
            SeriesEpisodeCard(
                ep,
                ep == episode,
                watched.contains(ep.seasonNumber to ep.episodeNumber),
                { previewDelegate.value = ep },
                { onPlayEpisode(ep) },
            )
        }
    }
}
