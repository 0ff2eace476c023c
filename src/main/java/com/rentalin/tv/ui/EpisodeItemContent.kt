package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentalin.tv.data.EpisodeUi

/**
 * Draws one episode row whose click passes the episode found at itemIndex.
 */
private class EpisodeItemContent(
    private val items: List<EpisodeUi>,
    private val onPlayEpisode: (EpisodeUi) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val episode = items[itemIndex]
        EpisodeRow(
            episode = episode,
            onClick = PlayEpisodeAction(onPlayEpisode, episode)
        )
    }
}
