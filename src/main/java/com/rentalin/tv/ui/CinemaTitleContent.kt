/*
 * Renders the header of a title page: a logo or plain title, a metadata line, genres, an optional
 * episode line, an overview and a row of action buttons. CinemaHero is the public entry; it picks
 * which episode to preview and hands everything to the private CinemaTitleContent, which reads the
 * episode through a MutableState. The actions only invoke the callbacks passed in, and the
 * favorite and progress flags come from the shared RentaLinTvState.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.rentalin.tv.data.EpisodeUi
import com.rentalin.tv.data.MediaDetailsUi
import com.rentalin.tv.data.MediaType
import org.json.JSONObject

/** The title page's top item. A focused episode is previewed, else the selected one. */
@Composable
fun LazyItemScope.CinemaHero(
    isSeries: Boolean,
    details: MediaDetailsUi,
    focusedEpisode: EpisodeUi?,
    setFocused: (EpisodeUi?) -> Unit,
    onPlay: () -> Unit,
    playFocus: FocusRequester,
    state: RentaLinTvState,
    onFavorite: () -> Unit,
    selectedEpisode: EpisodeUi?,
    onBeginning: () -> Unit
) {
    // The focused episode wins over the selected one, and the result is wrapped together with
    // setFocused into the state object that the content reads from.
    CinemaTitleContent(isSeries, details, ValueState(focusedEpisode ?: selectedEpisode, setFocused), onPlay, playFocus, state, onFavorite, selectedEpisode, onBeginning)
}

/**
 * Always called through CinemaHero; a null previewState value means no episode line is shown and
 * the title's own overview is used.
 */
@Composable
private fun LazyItemScope.CinemaTitleContent(
    isSeries: Boolean,
    details: MediaDetailsUi,
    previewState: MutableState<EpisodeUi?>,
    onPlay: () -> Unit,
    firstAction: FocusRequester,
    state: RentaLinTvState,
    onFavorite: () -> Unit,
    episode: EpisodeUi?,
    onBeginning: () -> Unit
) {
    // Series get a lower minimum height (200dp) than movies (290dp).
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = if (isSeries) 200.dp else 290.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Addon metadata may carry a logo image; otherwise the plain title is shown
        val logoUrl = runCatching {
            // Any exception while parsing addonMeta is caught and turned into an empty string, and
            // optString gives an empty string when "logo" is missing, so both cases fall through
            // to the text title.
            JSONObject(details.addonMeta).optString("logo")
        }.getOrDefault("")

        if (logoUrl.isNotBlank()) {
            AsyncImage(
                model = logoUrl,
                contentDescription = details.title,
                contentScale = ContentScale.Fit,
                alignment = Alignment.CenterStart,
                modifier = Modifier.width(360.dp).height(110.dp)
            )
        } else {
            Text(
                text = details.title,
                color = Color.White,
                fontSize = 36.sp,
                lineHeight = 40.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(0.72f)
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Entries that are missing become empty strings and are filtered out. For example, a
            // null runtime and a voteAverage of 0 leave only the year and "Movie", while a rating
            // of 8.46 renders as "★ 8.5".
            listOf(
                details.year,
                if (details.mediaType == MediaType.Tv) "Series" else "Movie",
                details.runtimeMinutes?.let { "$it min" } ?: "",
                details.voteAverage?.takeIf { it > 0 }?.let { "★ %.1f".format(it) } ?: ""
            ).filter { it.isNotBlank() }.forEach {
                Text(it, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(vertical = 4.dp))
            }
        }

        // Only the first four genres are shown, joined by " · ".
        Text(
            details.genres.take(4).joinToString(" · "),
            color = Color(0xFFB8B8C5),
            fontSize = 14.sp
        )
        // Season 1, episode 3 renders as "S01E03 · " followed by the episode title.
        previewState.value?.let {
            Text(
                "S%02dE%02d · %s".format(it.seasonNumber, it.episodeNumber, it.title),
                color = Color.White,
                fontSize = 17.sp
            )
        }
        // Falls back to the title's overview when the episode has no overview or only a blank one.
        Text(
            previewState.value?.overview?.takeIf { it.isNotBlank() } ?: details.overview,
            color = Color(0xFFE0E0E0),
            fontSize = 16.sp,
            lineHeight = 24.sp,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(0.68f)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only movies get "View sources", and firstAction is attached to it alone, so for
            // series this requester is not bound anywhere in this row.
            if (!isSeries) {
                CinemaAction(
                    "View sources",
                    onPlay,
                    Modifier.focusRequester(firstAction),
                    selected = true
                )
            }
            TrackingLibraryButton(details, state.favorite, onFavorite)
            // "Start over" needs saved progress, and for a series it also needs a selected
            // episode.
            if (state.progress != null && (!isSeries || episode != null)) {
                CinemaAction("Start over", onBeginning)
            }
        }
    }
}
