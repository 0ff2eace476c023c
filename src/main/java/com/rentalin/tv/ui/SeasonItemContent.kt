/*
 * Builds the season picker dialog. A 200dp column of season buttons sits on the left, and a panel
 * filling the rest shows the selected season's episodes or a status message. Season buttons report
 * their seasonNumber through onSelectSeason. The highlighted season, the episode list, the loading
 * flag and the error all come from RentaLinTvState, so the dialog only changes when the caller
 * updates that state. Both lists turn indexes into items through key adapters (season number,
 * episode id) and use a null content type for every row.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rentalin.tv.data.EpisodeUi
import com.rentalin.tv.data.MediaDetailsUi
import com.rentalin.tv.data.SeasonUi

/**
 * Per-index item lambda for the season list; it reads state.selectedSeasonNumber at each
 * composition to decide which season gets the highlight border.
 */
class SeasonItemContent(
    private val items: List<SeasonUi>,
    private val state: RentaLinTvState,
    private val onSelectSeason: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val season = items[itemIndex]
        // The label joins name and count with two spaces, so a season named Season 1 with 8
        // episodes reads Season 1  8 episodes. The trailing positional true is the enabled flag,
        // so every season button can be pressed.
        FocusButton(
            text = "${season.name}  ${season.episodeCount} episodes",
            onClick = SelectSeasonClick(onSelectSeason, season),
            modifier = if (season.seasonNumber == state.selectedSeasonNumber) {
                Modifier.border(BorderStroke(2.dp, Color.White), RoundedCornerShape(8.dp))
            } else {
                Modifier
            },
            true
        )
    }
}

@Composable
fun FocusButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The caller's modifier comes first, so a border it adds wraps the full-width button; the
    // label is held to one ellipsized line.
    PhantomButton(onClick, modifier.fillMaxWidth(), enabled = enabled) {
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Seasons on the left, the selected season's episodes on the right. Choosing an episode plays it;
 * focus starts on the first season.
 */
@Composable
fun SeasonPickerDialog(details: MediaDetailsUi, state: RentaLinTvState, onSelectSeason: (Int) -> Unit, onPlayEpisode: (EpisodeUi) -> Unit, onDismiss: () -> Unit) {
    val seasons = details.seasons
    val episodes = state.episodes
    // Remembered so the same requester survives recomposition and the later focus request reaches
    // the attached Row.
    val start = remember { FocusRequester() }
    PhantomDialog(
        onDismissRequest = onDismiss,
        title = { Text(details.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            Row(Modifier.fillMaxWidth().focusRequester(start), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                LazyColumn(Modifier.width(200.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val content = SeasonItemContent(seasons, state, onSelectSeason)
                    // Keys are season numbers, which must be unique within the list; every row
                    // shares the null content type.
                    items(seasons.size, key = SeasonItemKey(SeasonNumberKey, seasons), contentType = SeasonItemContentType(SeasonNoContentType, seasons)) { content(this, it) }
                }
                Box(Modifier.weight(1f)) {
                    // Copied into a local so the non-null check smart-casts it for the Text call.
                    val error = state.episodesError
                    // Branch order sets priority: while loading, any error or empty list is
                    // hidden, and an error hides the empty message.
                    when {
                        state.episodesLoading -> Text("Loading episodes…", color = Color(0xFFB8BBC7))
                        error != null -> Text(error, color = Color(0xFFB8BBC7))
                        // An empty episode list gets a different message when the title has no
                        // seasons at all.
                        episodes.isEmpty() -> Text(if (seasons.isEmpty()) "No seasons listed for this title." else "No episodes listed for this season.", color = Color(0xFFB8BBC7))
                        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            val content = EpisodeItemContent(episodes, onPlayEpisode)
                            // Episode rows are keyed by id and share the null content type.
                            items(episodes.size, key = EpisodeItemKey(EpisodeIdKey, episodes), contentType = EpisodeItemContentType(EpisodeNoContentType, episodes)) { content(this, it) }
                        }
                    }
                }
            }
            // Runs inside the dialog, so the requester is attached by the time the frame has passed.
            LaunchedEffect(Unit) {
                withFrameNanos { }
                start.requestFocus()
            }
        },
        dismissButton = { CinemaAction("Close", onDismiss) },
    )
}
