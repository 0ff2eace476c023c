/*
 * Applies the speed at the chosen index, but only while the view still holds the same player this
 * setter was built for.
 */
package com.rentalin.tv.player

import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackSpeedSetter(
    private val view: PhantomStreamPlayerView,
    private val current: ExoPlayer,
    private val speeds: List<Float>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        if (view.player === current) current.setPlaybackSpeed(speeds[index])
    }
}
