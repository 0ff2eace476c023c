/*
 * A no-argument function object; each call is passed on to the view model's playNextEpisode.
 */
package com.rentalin.tv.ui

class PlayNextEpisodeAction(
    private val viewModel: RentaLinTvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.playNextEpisode()
    }
}
