/*
 * Passes position and duration to the view model's savePlaybackProgress, in that order, unchanged
 * and unchecked.
 */
package com.rentalin.tv.ui

class SavePlaybackProgressAction(
    private val viewModel: RentaLinTvViewModel,
) : (Long, Long) -> Unit {
    override fun invoke(position: Long, duration: Long) {
        viewModel.savePlaybackProgress(position, duration)
    }
}
