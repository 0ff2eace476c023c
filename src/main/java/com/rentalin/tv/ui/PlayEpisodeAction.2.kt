package com.rentalin.tv.ui

import com.rentalin.tv.data.EpisodeUi

/**
 * Binds one episode so a click passes that whole episode on.
 */
private class PlayEpisodeAction(
    private val onPlayEpisode: (EpisodeUi) -> Unit,
    private val episode: EpisodeUi
) : () -> Unit {
    override fun invoke() {
        onPlayEpisode(episode)
    }
}
