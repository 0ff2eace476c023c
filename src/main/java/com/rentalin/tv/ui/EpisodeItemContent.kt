/*
 * Draws one episode row for the season picker's episode list. EpisodeItemContent is the per-index
 * item lambda: it looks up the episode at that index and passes it to EpisodeRow, with a click
 * handler built by PlayEpisodeClick from the play callback and that episode. EpisodeRow keeps its
 * own focus flag and uses it to switch border width, border colour and background, so focus is the
 * only highlight a row shows.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.rentalin.tv.data.EpisodeUi
import com.rentalin.tv.torrent.EpisodeRelease
import com.rentalin.tv.ui.theme.SupporterColors

/**
 * Holds the same list whose size is passed to items(), so every index it receives is in range.
 */
class EpisodeItemContent(
    private val items: List<EpisodeUi>,
    private val onPlayEpisode: (EpisodeUi) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val episode = items[itemIndex]
        EpisodeRow(
            episode = episode,
            onClick = PlayEpisodeClick(onPlayEpisode, episode)
        )
    }
}

/** One episode of the season picker: still, number and title, runtime and air date, overview. */
@Composable
fun EpisodeRow(episode: EpisodeUi, onClick: () -> Unit) {
    // Per-row focus flag, written by onFocusChanged and read by the border and background; it
    // starts false and resets if the row leaves composition.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // onFocusChanged sits before clickable, so it observes the focus target that clickable
    // creates. Border and background come before padding, so they cover the 10dp inset. Indication
    // is null because the focus colours replace the ripple.
    Row(
        Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .border(if (focused) 2.dp else 1.dp, if (focused) SupporterColors.focus else Color(0xFF363943), shape)
            .background(if (focused) SupporterColors.focusedSurface else Color(0xFF171A22), shape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 128 by 72 dp thumbnail slot, clipped to 8dp corners so a cropped still keeps the
        // rounded shape.
        Box(Modifier.width(128.dp).height(72.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF20232B)), contentAlignment = Alignment.Center) {
            val still = episode.stillUrl
            // With a still URL the image is cropped to fill the slot; without one a grey play icon
            // is drawn as a placeholder. Neither has a content description.
            if (still != null) AsyncImage(still, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(Icons.Default.PlayArrow, null, Modifier.size(28.dp), Color(0xFF6F7482))
        }
        // weight(1f) gives the text column whatever width the thumbnail and the 14dp gap leave, so
        // long text ellipsizes instead of widening the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // %02d pads the number to two digits, so episode 3 titled Pilot shows as E03 · Pilot.
            Text("E%02d · %s".format(episode.episodeNumber, episode.title), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops each absent part. For example, a runtime of 42 with a blank air
            // date that is not upcoming gives just 42 min.
            val meta = listOfNotNull(
                episode.runtimeMinutes?.let { "$it min" },
                episode.airDate?.takeIf { it.isNotBlank() },
                "Not released yet".takeIf { EpisodeRelease.upcoming(episode.airDate) },
            )
            // When every part is missing, no meta line is drawn, so the column leaves no empty
            // gap.
            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = Color(0xFF9DA3B0), fontSize = 12.sp)
            // A blank overview is skipped; otherwise it is capped at two ellipsized lines.
            if (episode.overview.isNotBlank()) {
                Text(episode.overview, color = Color(0xFFB8BBC7), fontSize = 13.sp, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
