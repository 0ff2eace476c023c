/*
 * Behaves the same as PlayEpisodeAction: each episode is passed unchanged to the view model's
 * playEpisode.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.EpisodeUi

class PlayEpisodeItemAction(
    private val viewModel: RentaLinTvViewModel,
) : (EpisodeUi) -> Unit {
    override fun invoke(episode: EpisodeUi) {
        viewModel.playEpisode(episode)
    }
}
