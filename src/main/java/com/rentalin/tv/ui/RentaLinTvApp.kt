package com.rentalin.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.player.PhantomStreamPlayerView
import com.rentalin.tv.torrent.IntroDb
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The whole TV screen. One layer is shown, the first that applies: the player while sources are
 * playing, the title page while a title is open (details stay set while playing, and search stays
 * open under a title opened from it), search, a browsed add-on catalog, then the page of the
 * current section. The update prompt, update messages and the reporting notice sit above all.
 */
@Composable
fun RentaLinTvApp(viewModel: RentaLinTvViewModel, onGoogleLoginRequested: () -> Unit) {
    // The State object itself is kept: the library and settings pages read it when they compose.
    val stateHolder = viewModel.state.collectAsState()
    val state = stateHolder.value
    val navExpanded = remember { mutableStateOf(false) }
    val browsedCatalog = remember { mutableStateOf<AddonCatalog?>(null) }
    // Held here so Home keeps its scroll position and focus targets while a title is open.
    val contentFocus = remember { FocusRequester() }
    val firstPosterFocus = remember { FocusRequester() }
    val homeList = rememberLazyListState()
    val openDetails = remember(viewModel) { OpenDetailsAction(viewModel) }
    val closeDetails = remember(viewModel) { CloseDetailsAction(viewModel) }

    CompositionLocalProvider(
        LocalTvNavigation provides TvNavigation(state, viewModel),
        LocalWatchedTitles provides rememberWatchedTitles(state.currentUser?.uid.orEmpty()),
    ) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            val details = state.details
            val selected = state.selectedItem
            when {
                state.playbackSources.isNotEmpty() -> {
                    val playerRef = remember { mutableStateOf<PhantomStreamPlayerView?>(null) }
                    val closePlayer = remember(viewModel) { ClosePlayerAction(viewModel) }
                    // The final position is reported before closing clears playbackDetails.
                    BackHandler { playerRef.value?.pauseForBackground(); closePlayer() }
                    val playbackDetails = state.playbackDetails
                    val episode = state.playbackEpisode
                    // A full-screen View (MainActivity sends D-pad up/down to the first shown
                    // player), made anew for each list of sources (chosen source first) and
                    // released when playback ends.
                    key(state.playbackSources) {
                        AndroidView(
                            factory = { context ->
                                PhantomStreamPlayerView(context).apply {
                                    title = listOfNotNull(playbackDetails?.title, episode?.let { "S${it.seasonNumber} · E${it.episodeNumber}" }).joinToString(" · ")
                                    onProgress = SavePlaybackProgressAction(viewModel)
                                    onEnded = PlayNextEpisodeAction(viewModel)
                                    onClose = closePlayer
                                    play(state.playbackSources, state.playbackStartPositionMs)
                                    playerRef.value = this
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            onRelease = PhantomStreamPlayerView::release,
                        )
                    }
                    // Skip Intro's window from IntroDB, and the add-on subtitles as they arrive.
                    val player = playerRef.value
                    LaunchedEffect(player, playbackDetails, episode) {
                        if (player == null || playbackDetails == null) return@LaunchedEffect
                        if (episode != null) launch {
                            // A TMDB series with no add-on meta: its IMDb id, found as add-on sources find it.
                            val imdb = IntroDb.seriesId(playbackDetails.contentId, playbackDetails.addonMeta).ifBlank {
                                try { viewModel.addonRepository.contentId(playbackDetails) } catch (error: CancellationException) { throw error } catch (_: Exception) { "" }
                            }
                            player.setIntroRange(withContext(Dispatchers.IO) { IntroRangeLoader(imdb, episode)(this) })
                        }
                        try {
                            viewModel.addonRepository.subtitles(playbackDetails, episode, state.playbackSources.first(), SetAddonSubtitlesAction(player))
                        } catch (error: CancellationException) { throw error } catch (_: Exception) {}
                    }
                }
                details != null -> {
                    BackHandler(onBack = closeDetails)
                    CinemaTitlePage(
                        details,
                        state,
                        remember(viewModel) { PlayCurrentTitleAction(viewModel) },
                        remember(viewModel) { PlayFromBeginningAction(viewModel) },
                        remember(viewModel) { ToggleFavoriteAction(viewModel) },
                        remember(viewModel) { SelectSeasonAction(viewModel) },
                        remember(viewModel) { PlayEpisodeAction(viewModel) },
                        remember(viewModel) { StartPlaybackAction(viewModel) },
                        remember(viewModel) { DismissSourcesAction(viewModel) },
                    )
                    if (state.seasonPickerOpen) {
                        val closePicker = remember(viewModel) { CloseSeasonPickerAction(viewModel) }
                        // Registered after the page's handler, so Back closes the picker first.
                        BackHandler(onBack = closePicker)
                        SeasonPickerDialog(details, state, remember(viewModel) { SelectSeasonItemAction(viewModel) }, remember(viewModel) { PlayEpisodeItemAction(viewModel) }, closePicker)
                    }
                }
                // A title is being opened: its details are loading or failed to load.
                selected != null -> {
                    BackHandler(onBack = closeDetails)
                    TitleLoading(selected, state.error, { openDetails(selected) }, closeDetails)
                }
                state.searchOpen -> {
                    BackHandler(onBack = remember(viewModel) { CloseSearchAction(viewModel) })
                    SearchPage(state, viewModel, navExpanded)
                }
                browsedCatalog.value != null -> AddonCatalogScreen(browsedCatalog.value!!, viewModel.addonRepository, remember { ClearBrowsedCatalogAction(browsedCatalog) }, openDetails, remember(viewModel) { InstallAddonAction(viewModel) })
                else -> when (state.section) {
                    AppSection.Home, AppSection.Movies, AppSection.Tv -> Box(Modifier.fillMaxSize()) {
                        CinemaHomeRows(
                            rows = state.rows,
                            addonCatalogs = state.addonCatalogs,
                            addonRepository = viewModel.addonRepository,
                            onBrowseAddon = remember { BrowseCatalogAction(browsedCatalog) },
                            loading = state.loading,
                            navExpanded = navExpanded.value,
                            contentFocusRequester = contentFocus,
                            firstPosterFocusRequester = firstPosterFocus,
                            emptyMessage = state.error,
                            onContentFocus = remember { CloseNavMenuAction(navExpanded) },
                            onOpenDetails = openDetails,
                            listState = homeList,
                        )
                        PhantomNavigationRail(navExpanded.value, { navExpanded.value = it }) { contentFocus.requestFocus() }
                        // Focus goes to the page once it has rows: at start and on coming back
                        // from a title.
                        val hasRows = state.rows.isNotEmpty()
                        LaunchedEffect(hasRows) { if (hasRows) contentFocus.requestFocusSafely() }
                    }
                    AppSection.Genres -> DiscoverPage(state, viewModel)
                    AppSection.Favorites, AppSection.Board, AppSection.Continue, AppSection.History -> {
                        val library = remember(viewModel) { LibraryPageContent(viewModel, stateHolder) }
                        RootPage { library() }
                    }
                    AppSection.Addons -> RootPage { AddonSettingsScreen(state, viewModel) }
                    AppSection.Settings, AppSection.Profile -> {
                        val settings = remember(viewModel, onGoogleLoginRequested) { TvSettingsPageContent(viewModel, onGoogleLoginRequested, stateHolder) }
                        RootPage { settings() }
                    }
                }
            }

            state.updateInfo?.let { info ->
                UpdatePrompt(info, state.updateDownloading, state.updateDownloadProgress, viewModel::startUpdateNow, remember(viewModel) { UpdateOnNextLaunchAction(viewModel) }, remember(viewModel) { SkipUpdateVersionAction(viewModel) })
            }
            state.updateMessage?.let { message ->
                val dismiss = remember(viewModel) { DismissUpdateMessageAction(viewModel) }
                PhantomDialog(dismiss, { Text("Updates") }, { Text(message) }, confirmButton = { CinemaAction("OK", dismiss) })
            }
            ReportingNotice()
        }
    }
}

/**
 * Shown between choosing a title and its details arriving: the title's artwork with placeholders,
 * or the error with Retry and Back.
 */
@Composable
private fun TitleLoading(item: MediaItemUi, error: String?, retry: () -> Unit, back: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        PosterImage(item.backdropUrl ?: item.posterUrl, item.title, Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(0f to Color(0xF5101116), 0.6f to Color(0xB3101116), 1f to Color(0x33101116))))
        Column(Modifier.fillMaxSize().padding(start = 56.dp, top = 56.dp, end = 56.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Text(item.title, style = MaterialTheme.typography.displaySmall)
            if (error == null) {
                ShimmerBlock(Modifier.width(320.dp).height(22.dp))
                ShimmerBlock(Modifier.fillMaxWidth(0.5f).height(96.dp))
                ShimmerBlock(Modifier.width(180.dp).height(46.dp), radius = 14.dp)
            } else {
                ErrorText(error)
                val focus = remember { FocusRequester() }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CinemaAction("Retry", retry, Modifier.focusRequester(focus))
                    CinemaAction("‹ Back", back)
                }
                LaunchedEffect(Unit) { focus.requestFocusSafely() }
            }
        }
    }
}
