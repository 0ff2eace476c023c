/*
 * Takes an episode and hands it unchanged to the view model's playEpisode, once per invocation.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.EpisodeUi

class PlayEpisodeAction(
    private val viewModel: RentaLinTvViewModel,
) : (EpisodeUi) -> Unit {
    override fun invoke(episode: EpisodeUi) {
        viewModel.playEpisode(episode)
    }
}
