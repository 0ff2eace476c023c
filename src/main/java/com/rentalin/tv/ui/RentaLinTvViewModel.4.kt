package com.rentalin.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaRow
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.PhantomRepository
import com.rentalin.tv.data.SourceLink
import com.rentalin.tv.data.TrackingBridge
import com.rentalin.tv.data.TvAddonRepository
import com.rentalin.tv.data.contentKey
import com.rentalin.tv.torrent.TrackingRecommendations
import com.rentalin.tv.torrent.TrackingShelves
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RentaLinTvViewModel(application: Application) : AndroidViewModel(application) {
    private var detailsJob: Job? = null
    private var seasonJob: Job? = null
    private var sourcesJob: Job? = null
    private val repository = PhantomRepository()
    private val library = LocalLibraryStore(application)
    val addonRepository = TvAddonRepository(application)

    suspend fun withContinueWatching(rows: List<MediaRow>) = withContext(Dispatchers.Default) {
        TrackingRecommendations.refresh(getApplication())
        // Drop rows this method rebuilds itself, so calling it again does not duplicate them.
        val curated = rows.filterNot {
            it.title == "Continue Watching" || it.title == "Up Next" || it.title.startsWith("Trakt · ") || it.title.startsWith("SIMKL · ")
        }
        val continueItems = library.continueItems()
        val trackingRows = TrackingShelves.rows(getApplication()).map { (title, items) -> MediaRow(title, items.map(TrackingBridge::item)) }
        // Continue Watching leads only when it has items, then curated rows, then tracking rows.
        listOf(MediaRow("Continue Watching", continueItems)).filter { it.items.isNotEmpty() } + curated + trackingRows
    }

    fun openDetails(item: MediaItemUi) {
        // Cancel all jobs from the previous title so their late results cannot overwrite the state
        // of this one.
        seasonJob?.cancel(); sourcesJob?.cancel(); detailsJob?.cancel()
        detailsJob = viewModelScope.launch {
            // Clear everything tied to the previous title before loading, so none of it shows
            // while this one loads.
            _state.value = _state.value.copy(
                selectedItem = item,
                details = null,
                sources = emptyList(),
                playbackSources = emptyList(),
                playbackDetails = null,
                playbackEpisode = null,
                resumePosition = 0L,
                suggestedSeason = null,
                episodes = emptyList(),
                isLoadingEpisodes = false,
                sourcesError = null,
                isLoadingSources = false,
                isFavorite = false,
                playbackProgress = null,
                isWatched = false,
                isLoading = true,
                errorMessage = null
            )
            try {
                val loaded = if (item.contentId.isNotBlank()) addonRepository.details(item) else repository.details(item.id, item.mediaType)
                // Progress is looked up only for a signed-in user.
                val progress = if (_state.value.currentUser != null) library.progressFor(loaded) else null
                _state.value = _state.value.copy(showSeasonPicker = false, showSources = false, details = loaded, sources = emptyList(), playbackEpisode = null, isFavorite = library.isFavorite(loaded), playbackProgress = progress, suggestedSeason = item.suggestedSeason ?: progress?.seasonNumber, isLoading = false)
                // Movies load sources at once; TV titles wait until an episode is chosen.
                if (loaded.mediaType == MediaType.Movie) loadSources(loaded)
                if (item.contentId.isBlank()) {
                    // Enrichment is optional; keep the loaded details if it fails.
                    val enriched = try {
                        addonRepository.enrich(loaded)
                    } catch (error: CancellationException) { throw error } catch (error: Exception) { loaded }
                    val current = _state.value
                    // Apply the enriched details only if the same title is still shown once
                    // enrichment returns.
                    if (current.details?.contentKey == loaded.contentKey && current.details?.mediaType == loaded.mediaType) _state.value = current.copy(details = enriched)
                }
            } catch (error: CancellationException) { throw error } catch (error: Throwable) { _state.value = _state.value.copy(isLoading = false, errorMessage = error.localizedMessage ?: "Unable to load details.") }
        }
    }

    fun playCurrentTitle() {
        val state = _state.value
        if (state.details?.mediaType == MediaType.Tv && state.playbackEpisode == null) openSeasonPicker() else _state.value = state.copy(showSources = true)
    }

    fun dismissSources() { _state.value = _state.value.copy(showSources = false) }

    fun startPlayback(index: Int) {
        val state = _state.value
        val playbackDetails = state.details ?: return
        // A TV title cannot play until an episode is chosen.
        if (playbackDetails.mediaType == MediaType.Tv && state.playbackEpisode == null) return
        // Index 2 of [a, b, c, d] gives [c, d, a, b]; an index past the end leaves the order
        // unchanged.
        state.sources.takeIf(List<SourceLink>::isNotEmpty)?.let { links ->
            val details = playbackDetails
            // Rotate the list so the chosen source comes first.
            _state.value = state.copy(
                showSources = false,
                playbackSources = links.drop(index) + links.take(index),
                playbackDetails = details,
                playbackEpisode = state.playbackEpisode,
                resumePosition = resumePositionFor(details, state.playbackEpisode)
            )
        }
    }
}
