/*
 * Callback that hands each list of subtitle results to the player's setAddonSubtitles, always
 * passing true as the second argument.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.SubtitleUi
import com.rentalin.tv.player.PhantomStreamPlayerView

internal class SetAddonSubtitlesAction(
    private val player: PhantomStreamPlayerView
) : (List<SubtitleUi>) -> Unit {
    override fun invoke(results: List<SubtitleUi>) {
        player.setAddonSubtitles(results, true)
    }
}
