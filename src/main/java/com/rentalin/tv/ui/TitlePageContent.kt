/*
 * Renders a TV title page for a movie or a series as one scrolling column: a hero, the season tabs
 * and episode cards for a series, the cast, a filterable list of sources, and a footer.
 * CinemaTitlePage holds the page-level state: scroll position, focused episode, provider filter
 * and source message. It passes that state down to the child composables as plain values and
 * setter callbacks. Watched marks are read from the local library store and recomputed whenever
 * either preference file changes. A click on a source card goes through
 * CinemaTitlePageSourceClick, which SourceRow also uses for the full-screen picker, so both places
 * act the same.
 */
package com.rentalin.tv.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.rentalin.tv.data.CastMemberUi
import com.rentalin.tv.data.EpisodeUi
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.MediaDetailsUi
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.SourceLink
import com.rentalin.tv.data.contentKey
import com.rentalin.tv.torrent.EpisodeRelease
import com.rentalin.tv.torrent.TorrentPreferences
import com.rentalin.tv.torrent.TrackingAccounts
import com.rentalin.tv.ui.theme.SupporterColors

/**
 * Builds the whole title page. The LazyColumn item order (hero, episodes, cast, source heading)
 * must stay in step with sourcesHeadingIndex, or the picker will scroll to the wrong row.
 */
@Composable
fun CinemaTitlePage(details: MediaDetailsUi, state: RentaLinTvState, onPlay: () -> Unit, onBeginning: () -> Unit, onFavorite: () -> Unit, onSelectSeason: (Int) -> Unit, onPlayEpisode: (EpisodeUi) -> Unit, onSelect: (Int) -> Unit, onSourcesShown: () -> Unit) {
    val context = LocalContext.current
    val store = remember(context) { LocalLibraryStore(context) }
    // Bumped on any library or tracking-account preference change so watched marks are recomputed.
    var historyRevision by remember { mutableIntStateOf(0) }
    // Keyed on the current user, so the listener is removed and registered again when the user
    // changes. onDispose unregisters it from both preference files so it does not outlive the
    // page.
    DisposableEffect(context, state.currentUser) {
        val playbackPreferences = store.observedPreferences()
        val accountPreferences = TrackingAccounts.prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            historyRevision += 1
        }
        playbackPreferences.registerOnSharedPreferenceChangeListener(listener)
        accountPreferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            playbackPreferences.unregisterOnSharedPreferenceChangeListener(listener)
            accountPreferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    // historyRevision is one of the keys, so any preference change bumps it and forces
    // watchedEpisodes to run again, even when the episode list itself is unchanged.
    val watchedKeys = remember(details.contentKey, state.episodes, state.currentUser, historyRevision) {
        store.watchedEpisodes(details, state.episodes)
    }
    // Wrapping rememberLazyListState in key gives each title and media type its own scroll state,
    // so opening another title starts at the top.
    val listState = key(details.contentKey, details.mediaType) { rememberLazyListState() }
    val sourcesHeading = remember { FocusRequester() }
    val selectedEpisode = state.playbackEpisode
    val isSeries = details.mediaType == MediaType.Tv
    val showsSources = details.mediaType == MediaType.Movie || selectedEpisode != null
    // Reset to null when the title or the selected season changes, so the hero never shows an
    // episode from an earlier season.
    var focusedEpisode by remember(details.contentKey, state.selectedSeasonNumber) { mutableStateOf<EpisodeUi?>(null) }
    // The provider filter and the source message are both keyed on the title and the selected
    // episode id, so picking another episode clears the filter and any old message.
    var sourceProvider by remember(details.contentKey, selectedEpisode?.id) { mutableStateOf<String?>(null) }
    // Kept as a MutableState object, not only a delegated var, because the click handler is given
    // the state itself so it can write a message back.
    val sourceMessageState = remember(details.contentKey, selectedEpisode?.id) { mutableStateOf<String?>(null) }
    var sourceMessage by sourceMessageState
    // Index of the source heading among the LazyColumn items. For a series with cast it is 1+1+1 =
    // 3 (hero 0, episodes 1, cast 2, heading 3). For a movie with no cast it is 1+0+0 = 1.
    val sourcesHeadingIndex = 1 + (if (details.cast.isEmpty()) 0 else 1) + (if (isSeries) 1 else 0)
    LaunchedEffect(details.contentKey) {
        // Requests a season only when nothing is loaded and no load is running. The choice falls
        // back in order: the selected season, then the first season numbered above 0, then any
        // first season. Seasons [0,1,2] give 1, seasons [0] give 0, and an empty list requests
        // nothing.
        if (isSeries && state.episodes.isEmpty() && !state.episodesLoading) {
            val season = state.selectedSeasonNumber
                ?: details.seasons.firstOrNull { it.seasonNumber > 0 }?.seasonNumber
                ?: details.seasons.firstOrNull()?.seasonNumber
            season?.let(onSelectSeason)
        }
    }
    LaunchedEffect(details.contentKey, selectedEpisode?.id, state.sourcePickerOpen) {
        if (showsSources && state.sourcePickerOpen) {
            // Scrolls first so the heading item is composed. withFrameNanos then waits one frame
            // so its FocusRequester is attached before focus is requested, and onSourcesShown runs
            // only after focus has moved.
            listState.scrollToItem(sourcesHeadingIndex)
            withFrameNanos { }
            sourcesHeading.requestFocus()
            onSourcesShown()
        }
    }
    val play = remember { FocusRequester() }
    LaunchedEffect(details.contentKey) {
        // Initial focus goes to Play only for movies and only when the source picker is not
        // opening. A series leaves focus where the episode row places it.
        if (!state.sourcePickerOpen && !isSeries) {
            withFrameNanos { }
            play.requestFocus()
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 104.dp, top = 36.dp, end = 48.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        item {
            CinemaHero(isSeries, details, focusedEpisode, { focusedEpisode = it }, onPlay, play, state, onFavorite, selectedEpisode, onBeginning)
        }
        if (isSeries) {
            item(key = "episodes") {
                SeriesEpisodes(details, state, onSelectSeason, selectedEpisode, watchedKeys, focusedEpisode, { focusedEpisode = it }, onPlayEpisode)
            }
        }
        if (details.cast.isNotEmpty()) {
            item(key = "cast") { CastRow(details) }
        }
        if (showsSources) {
            item(key = "source-heading") {
                SourceHeading(selectedEpisode, state, sourceProvider, { sourceProvider = it }, sourcesHeading)
            }
            sourceMessage?.let { message ->
                item { SourceMessage(message) }
            }
            // Keeps the indices of sources that match the chosen provider, or all of them when no
            // provider is chosen. Sorting by index keeps the link to state.sources, which the
            // click handler needs.
            val sourceIndices = state.sources.indices
                .filter { index -> sourceProvider == null || state.sources[index].addonId == sourceProvider }
                .sortedBy { index ->
                    val link = state.sources[index]
                    // Preferred addon sources get key 0 and every other source gets 10_000+index.
                    // Because sortedBy is stable, both groups keep their original order. With the
                    // preferred addon at index 2 of three sources, the order becomes 2, 0, 1.
                    if (link.addonId.equals(state.preferredSourceAddonId, ignoreCase = true)) 0 else 10_000 + index
                }
            // The key is addonId:url, so each addon-and-url pair has to be unique among the listed
            // sources, since LazyColumn needs distinct item keys.
            items(sourceIndices.size, key = { position -> sourceIndices[position].let { index -> "${state.sources[index].addonId}:${state.sources[index].url}" } }) { position ->
                val index = sourceIndices[position]
                SourceCard(state.sources[index], null) {
                    // The old message is cleared before the click runs. The handler, built by
                    // CinemaTitlePageSourceClick and invoked right away, can then set a new one
                    // through sourceMessageState.
                    sourceMessage = null
                    CinemaTitlePageSourceClick(state.sources[index], context, onSelect, index, sourceMessageState)()
                }
            }
            // Placeholders win while loading. The empty row appears only after loading ends with
            // nothing left after the provider filter.
            if (state.sourcesLoading) {
                item(key = "source-loading") { SourcesLoadingRow() }
            } else if (sourceIndices.isEmpty()) {
                item { EmptySourcesRow(selectedEpisode) }
            }
        }
        item { DetailsFooter(details) }
    }
}
/**
 * One clickable source row. There is no ripple, so focus is shown only by the thicker accent
 * border and the focused background. The focusRequester is applied only when one is given.
 */
@Composable
fun SourceCard(link: SourceLink, focusRequester: FocusRequester?, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier).onFocusChanged { focused = it.isFocused }.border(if (focused) 2.dp else 1.dp, if (focused) SupporterColors.accent else Color(0xFF2A2E36), RoundedCornerShape(12.dp)).background(if (focused) SupporterColors.focusedSurface else Color(0xF014171E), RoundedCornerShape(12.dp)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick).padding(20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        Icon(Icons.Default.PlayArrow, null, Modifier.size(26.dp), if (focused) SupporterColors.focus else Color(0xFFAEB5C6))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(link.name, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
            // A blank description is replaced by a kind label: a blank addonId gives "Phantom
            // server", a magnet url gives "Torrent stream", and anything else gives "Addon
            // stream".
            Text(link.description.ifBlank { when { link.addonId.isBlank() -> "Phantom server"; link.url.startsWith("magnet:") -> "Torrent stream"; else -> "Addon stream" } }, color = Color(0xFFA6ADBB), lineHeight = 19.sp, fontSize = 13.sp, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 3)
        }
        // The external check comes first, so an external link shows "Open app ↗" even when its url
        // is a magnet.
        Text(if (link.external) "Open app ↗" else if (link.url.startsWith("magnet:")) "TORRENT" else "STREAM", color = Color(0xFF949DAD), fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
    }
}
@Composable
fun SeriesEpisodeCard(episode: EpisodeUi, selected: Boolean, watched: Boolean, onFocus: () -> Unit, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val cardShape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .width(240.dp)
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onFocus()
            }
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = when {
                        // Focus outranks selection, so a selected card shows the focus color while
                        // focused and the accent color otherwise.
                        focused -> SupporterColors.focus
                        selected -> SupporterColors.accent
                        else -> Color(0xFF363943)
                    },
            shape = cardShape,
            )
            .background(if (focused) SupporterColors.focusedSurface else Color(0xFF171A22), cardShape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(5.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.fillMaxWidth().height(128.dp), contentAlignment = Alignment.TopStart) {
            AsyncImage(episode.stillUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            if (watched) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "Watched",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(SupporterColors.accent, RoundedCornerShape(20.dp))
                        .padding(4.dp)
                        .size(20.dp),
                    tint = Color.White,
                )
            }
            // Zero-padded to two digits: episode 3 shows "E03", and episode 12 shows "E12".
            Text(
                "E%02d".format(episode.episodeNumber),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .background(Color(0xD9101116), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 12.sp,
            )
        }
        if (EpisodeRelease.upcoming(episode.airDate)) {
            Text(
                text = "Not released yet",
                color = Color(0xFFFFC857),
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 7.dp),
            )
        }
        Text(
            episode.title,
            color = Color.White,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        )
        // The minimum height of 54dp matches three lines at 18sp line height at the default font
        // scale. Cards with short overviews therefore keep the same height in the row.
        Text(
            episode.overview.ifBlank { "No episode description available." },
            color = Color(0xFFB8BBC7),
            fontSize = 13.sp,
            lineHeight = 18.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .padding(horizontal = 7.dp)
                .heightIn(min = 54.dp)
                .padding(bottom = 6.dp),
        )
    }
}

@Composable
fun SeasonTab(label: String, onClick: () -> Unit, selected: Boolean) {
    var focused by remember { mutableStateOf(false) }
    Column(
        Modifier
            .width(IntrinsicSize.Max)
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) SupporterColors.accent.copy(alpha = .15f) else Color.Transparent)
            .selectable(selected, interactionSource = remember { MutableInteractionSource() }, indication = null, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Text color priority is focused (white), then selected (focus color), then plain. The
        // weight and underline treat selected and focused alike.
        Text(label, color = if (focused) Color.White else if (selected) SupporterColors.focus else Color(0xFFB8BBC7), fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Normal, fontSize = 16.sp)
        Box(Modifier.fillMaxWidth().height(3.dp).background(if (selected || focused) SupporterColors.accent else Color.Transparent))
    }
}

/**
 * A value and its setter seen as a MutableState, the form that CinemaTitleContent and
 * CinemaEpisodesLazyListContent take.
 */
internal class ValueState<T>(private val current: T, private val update: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = current
        set(value) = update(value)
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = update
}

@Composable
fun SeriesEpisodes(details: MediaDetailsUi, state: RentaLinTvState, onSelectSeason: (Int) -> Unit, selectedEpisode: EpisodeUi?, watched: Set<Pair<Int, Int>>, focusedEpisode: EpisodeUi?, setFocused: (EpisodeUi?) -> Unit, onPlayEpisode: (EpisodeUi) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp), content = CinemaSeasonsLazyListContent(details, state, onSelectSeason))
        val error = state.episodesError
        // Branch order matters: loading beats error, and error beats an empty list. A failed load
        // still shows Retry even though the episode list is empty.
        when {
            state.episodesLoading -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Four placeholders the size of an episode card stand in for the row while
                // episodes load.
                repeat(4) { ShimmerBlock(Modifier.width(240.dp).height(220.dp), 14.dp) }
            }
            error != null -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, color = Color(0xFFB8BBC7), fontSize = 15.sp)
                CinemaAction("Retry", ReselectSeason(state, onSelectSeason))
            }
            // Nothing is said before a season has been chosen.
            state.episodes.isEmpty() -> if (state.selectedSeasonNumber != null) {
                Text("No episodes listed for this season.", color = Color(0xFFB8BBC7), fontSize = 15.sp)
            }
            else -> LazyRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                content = CinemaEpisodesLazyListContent(state, selectedEpisode, watched, ValueState(focusedEpisode, setFocused), onPlayEpisode),
            )
        }
    }
}

@Composable
fun CastRow(details: MediaDetailsUi) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Cast", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            items(details.cast) { member -> CastCard(member) }
        }
    }
}

@Composable
private fun CastCard(member: CastMemberUi) {
    var focused by remember { mutableStateOf(false) }
    // Focusable so the row can be scrolled with the D-pad.
    Column(
        Modifier.width(118.dp).onFocusChanged { focused = it.isFocused }.focusable(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .size(104.dp)
                .clip(CircleShape)
                .background(Color(0xFF20232B))
                .border(if (focused) 3.dp else 1.dp, if (focused) SupporterColors.focus else Color(0xFF363943), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            val photo = member.profileUrl
            // Uses the profile photo when there is one. Otherwise it shows a generic person icon
            // inside the same circle.
            if (photo != null) AsyncImage(photo, member.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(Icons.Default.Person, null, Modifier.size(48.dp), Color(0xFF6F7482))
        }
        Text(member.name, color = if (focused) Color.White else Color(0xFFE0E0E6), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
        // A character line is added only when the name is present and not blank, so cards without
        // one are a line shorter.
        member.character?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Color(0xFF9DA3B0), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
        }
    }
}

/**
 * The sources title and the provider chips. focus lands on the "All" chip, which is always shown,
 * so the heading can take focus while sources are still loading.
 */
@Composable
fun SourceHeading(episode: EpisodeUi?, state: RentaLinTvState, provider: String?, onProvider: (String?) -> Unit, focus: FocusRequester) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            episode?.let { "Sources · S%02dE%02d · %s".format(it.seasonNumber, it.episodeNumber, it.title) } ?: "Sources",
            color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // distinctBy keeps the first source of each addonId in list order. That makes one chip per
        // addon and keeps the chip keys unique.
        val providers = state.sources.distinctBy { it.addonId }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The focus requester wraps the All chip, which is always composed. This is why focus
            // can land here before any sources arrive.
            item { Box(Modifier.focusRequester(focus)) { ProviderChip(null, provider, onProvider) } }
            items(providers, key = { it.addonId }) { ProviderChip(it, provider, onProvider) }
        }
    }
}

/** A null source is the "All" chip; any other chip stands for its source's addon. */
@Composable
fun ProviderChip(source: SourceLink?, provider: String?, onSelect: (String?) -> Unit) {
    val context = LocalContext.current
    val id = source?.addonId
    // Remembered per context and addon id, so the addon list is searched once per chip. An unknown
    // id falls back to "Addon".
    val label = remember(context, id) {
        when {
            id == null -> "All"
            id.isBlank() -> "Phantom server"
            else -> TorrentPreferences.addons(context).firstOrNull { it.id == id }?.name ?: "Addon"
        }
    }
    // A chip is selected when its id equals the current filter, so All is highlighted while the
    // filter is null. A click sets the filter to the chip's id.
    CinemaAction(label, { onSelect(id) }, selected = provider == id)
}

@Composable
fun SourceMessage(message: String) {
    Text(message, color = Color(0xFFFFC857), fontSize = 14.sp)
}

@Composable
fun SourcesLoadingRow() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Three full-width placeholders stand in for source cards while sources load.
        repeat(3) { ShimmerBlock(Modifier.fillMaxWidth().height(84.dp), 12.dp) }
    }
}

/** One source of the full-screen picker; the click works as on the title page. */
@Composable
fun SourceRow(source: SourceLink, context: Context, vm: RentaLinTvViewModel, onMessage: (String?) -> Unit) {
    // Collecting the view model state here makes the row recompose when the sources list changes.
    val sources = vm.state.collectAsState().value.sources
    // indexOf finds the first equal source and returns -1 when the source is not in the list.
    // ValueState(null, onMessage) sends any message from the click to the caller's callback
    // instead of to page state.
    SourceCard(source, null, CinemaTitlePageSourceClick(source, context, StartPlaybackAction(vm), sources.indexOf(source), ValueState(null, onMessage)))
}
