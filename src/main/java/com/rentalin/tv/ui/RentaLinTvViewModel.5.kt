package com.rentalin.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentalin.tv.data.EpisodeUi
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.MediaDetailsUi
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.PhantomRepository
import com.rentalin.tv.data.TvAccountRepository
import com.rentalin.tv.data.TvLibrarySync
import com.rentalin.tv.data.getContentKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RentaLinTvViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PhantomRepository()
    private val library = LocalLibraryStore(application.applicationContext)
    private val accountRepository = TvAccountRepository(library)
    private val librarySync = TvLibrarySync(library, accountRepository)
    private var sourcesJob: Job? = null
    private var seasonJob: Job? = null

    fun playFromBeginning() {
        val snapshot = _state.value
        val activeDetails = snapshot.details ?: return
        if (snapshot.currentUser != null) {
            val progress = library.progressFor(activeDetails, snapshot.playbackEpisode)
            if (progress != null) {
                // The local entry is removed at once; the account copy is cleared in the
                // background and any failure there is ignored.
                library.clearProgressKey(progress.key)
                viewModelScope.launch {
                    runCatching { accountRepository.clearProgress(progress) }
                }
            }
        }
        // Saved progress is cleared before playback starts.
        _state.value = snapshot.copy(progress = null)
        playCurrentTitle()
    }

    fun selectSeason(seasonNumber: Int) {
        // Both earlier loads are cancelled so their late results cannot overwrite the season being
        // loaded; sources go too because the played episode is cleared below.
        seasonJob?.cancel()
        sourcesJob?.cancel()
        val currentDetails = _state.value.details ?: return
        if (currentDetails.mediaType != MediaType.Tv) return
        _state.value = _state.value.copy(
            episodesLoaded = false,
            loadingSources = false,
            sources = emptyList(),
            playbackEpisode = null,
            selectedSeasonNumber = seasonNumber,
            episodes = emptyList(),
            loadingEpisodes = true,
            error = null
        )
        seasonJob = viewModelScope.launch {
            try {
                val episodes = episodesFor(currentDetails, seasonNumber)
                val state = _state.value
                // Drop the result if another title or season was selected meanwhile.
                if (state.details?.getContentKey() != currentDetails.getContentKey() ||
                    state.details?.mediaType != currentDetails.mediaType ||
                    state.selectedSeasonNumber != seasonNumber
                ) return@launch
                _state.value = state.copy(
                    episodes = episodes,
                    loadingEpisodes = false
                )
                // Reads the selection captured before the episodes were written. If the suggested
                // episode is not in the list, nothing plays, but the suggestion is still cleared.
                state.selectedItem?.let { selectedItem ->
                    if (selectedItem.suggestedSeason != seasonNumber) return@let
                    // The suggestion is used once, then cleared.
                    _state.value = _state.value.copy(
                        selectedItem = selectedItem.copy(suggestedSeason = null, suggestedEpisode = null)
                    )
                    episodes.firstOrNull { it.episodeNumber == selectedItem.suggestedEpisode }?.let {
                        playEpisode(it)
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so a superseded load ends quietly instead of reaching the generic
                // handler below and posting an error.
                throw cancelled
            } catch (_: Exception) {
                val state = _state.value
                // The same staleness check as on success, so a failed load never writes its error
                // onto a newer title or season.
                if (state.details?.getContentKey() != currentDetails.getContentKey() ||
                    state.details?.mediaType != currentDetails.mediaType ||
                    state.selectedSeasonNumber != seasonNumber
                ) return@launch
                _state.value = state.copy(
                    error = "Unable to load episodes. Try again.",
                    loadingEpisodes = false
                )
            }
        }
    }

    fun openSeasonPicker() {
        val currentDetails = _state.value.details ?: return
        if (currentDetails.mediaType != MediaType.Tv) return
        _state.value = _state.value.copy(seasonPickerOpen = true)
        // Falls back to the first season; with no seasons the picker opens but nothing loads.
        val seasonNumber = _state.value.selectedSeasonNumber ?: currentDetails.seasons.firstOrNull()?.seasonNumber ?: return
        selectSeason(seasonNumber)
    }

    fun closeSeasonPicker() {
        _state.value = _state.value.copy(seasonPickerOpen = false)
    }

    fun playEpisode(episode: EpisodeUi) {
        val details = _state.value.details ?: return
        val sources = nativeSources(details, episode)
        _state.value = _state.value.copy(
            loadingSources = true,
            playbackDetails = details,
            playbackEpisode = episode,
            sources = sources,
            playbackSources = emptyList(),
            playbackPositionMs = resumePositionFor(details, episode),
            seasonPickerOpen = false
        )
        loadSources(details, episode)
    }

    fun toggleFavorite() {
        val details = _state.value.details ?: return
        val favorite = library.toggleFavorite(details)
        _state.value = _state.value.copy(favorite = favorite)
        librarySync.favoriteChanged(details, favorite)
        // Reloads the list only when it is on screen, so an unfavourited title leaves it.
        if (_state.value.section == AppSection.Favorites) loadFavorites()
    }

    fun savePlaybackProgress(positionMs: Long, durationMs: Long) {
        val details = _state.value.playbackDetails ?: return
        // Progress is only kept for a signed-in user.
        if (_state.value.currentUser == null) return
        val progress = library.buildProgress(details, _state.value.playbackEpisode, positionMs, durationMs) ?: return
        library.saveProgress(progress)
        // The state keeps the title-level progress, looked up without an episode.
        _state.value = _state.value.copy(progress = library.progressFor(details))
        viewModelScope.launch {
            runCatching { accountRepository.syncProgress(progress) }
        }
    }

    fun closePlayer() {
        val snapshot = _state.value
        // Does nothing when the player has no sources, meaning it is not open.
        if (snapshot.playbackSources.isEmpty()) return
        val activeDetails = snapshot.playbackDetails ?: snapshot.details
        // Return to the details page of the title that was playing.
        _state.value = snapshot.copy(
            selectedItem = activeDetails?.toMediaItemUi() ?: snapshot.selectedItem,
            details = activeDetails,
            sources = snapshot.playbackSources,
            playbackSources = emptyList(),
            playbackDetails = null,
            playbackPositionMs = 0L,
            seasonPickerOpen = false,
            playing = false,
            sourcePickerOpen = false,
            playerError = null
        )
    }

    private fun resumePositionFor(details: MediaDetailsUi, episode: EpisodeUi?): Long {
        if (_state.value.currentUser == null) return 0L
        val progress = library.progressFor(details, episode) ?: return 0L
        return if (episode != null) {
            // Progress only counts for the same season and episode. For example, progress saved at
            // 120000 ms on S2E3 gives 0 when S2E4 is played, and a show played with no episode
            // also gives 0.
            if (progress.seasonNumber == episode.seasonNumber &&
                progress.episodeNumber == episode.episodeNumber
            ) progress.positionMs else 0L
        } else if (details.mediaType == MediaType.Movie) progress.positionMs else 0L
    }
}
