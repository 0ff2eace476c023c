/*
 * Shows a grey notice that no sources were returned, with EmptySourcesRow as the lazy-list entry
 * point.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.rentalin.tv.data.EpisodeUi

class CinemaTitlePageNoSourcesMessage(
    private val episode: EpisodeUi?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null episode selects the wording "this movie"; any episode selects "this episode".
        Text(
            text = "No sources returned for ${if (episode == null) "this movie" else "this episode"}.",
            color = Color(0xFFB8BBC7)
        )
    }
}

@Composable
fun LazyItemScope.EmptySourcesRow(episode: EpisodeUi?) {
    CinemaTitlePageNoSourcesMessage(episode)(this)
}
