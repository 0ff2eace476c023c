/*
 * Calling an instance forwards its stored episode to onPlayEpisode, so it fits any click slot that
 * takes no arguments.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.EpisodeUi

/**
 * Binds one episode so a click passes that whole episode on.
 */
class PlayEpisodeClick(
    private val onPlayEpisode: (EpisodeUi) -> Unit,
    private val episode: EpisodeUi
) : () -> Unit {
    override fun invoke() {
        onPlayEpisode(episode)
    }
}
