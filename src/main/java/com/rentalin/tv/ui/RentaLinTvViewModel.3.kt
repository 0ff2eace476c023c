package com.rentalin.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentalin.tv.data.GenreUi
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.MediaDetailsUi
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaRow
import com.rentalin.tv.data.PhantomRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RentaLinTvViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PhantomRepository()
    val library = LocalLibraryStore(application)
    /**
     * Both controllers write to the same _state as this ViewModel, so any of them can replace
     * fields the others set.
     */
    private val discover = DiscoverController(
        repository = repository,
        library = library,
        state = _state,
        scope = viewModelScope,
        filterOpen = _filterOpen,
    )
    private val profiles = ProfileController(
        repository = repository,
        library = library,
        state = _state,
        scope = viewModelScope,
    )
    /**
     * Set only by loadRows; it holds the latest rows load so the next call can cancel it.
     */
    private var rowsJob: Job? = null

    fun openBoard() {
        // Clears every per-section field so nothing from the previous screen shows on the board; a
        // pending rows load finds the section changed and drops its result.
        _state.value = _state.value.copy(
            section = AppSection.Board,
            selectedGenre = null,
            rows = emptyList(),
            genres = emptyList(),
            genreItems = emptyList(),
            errorDetails = null,
            errorMessage = null,
            isLoading = false,
            hasMoreContent = false,
            loadMoreError = null,
        )
    }

    fun loadContinueWatching() {
        // A signed-out user gets an empty section with no error, and local history is not read.
        if (_state.value.currentUser == null) {
            loadSignedOutRow(AppSection.Continue)
            return
        }
        loadLocalRow(AppSection.Continue, "Continue Watching") { library.continueItems() }
    }

    fun loadWatchHistory() {
        if (_state.value.currentUser == null) {
            loadSignedOutRow(AppSection.History)
            return
        }
        loadLocalRow(AppSection.History, "Watch History") { library.historyItems() }
    }

    fun openProfile() {
        _state.value = _state.value.copy(
            section = AppSection.Profile,
            selectedGenre = null,
            rows = emptyList(),
            genres = emptyList(),
            genreItems = emptyList(),
            errorDetails = null,
            errorMessage = null,
            isLoading = false,
            hasMoreContent = false,
            loadMoreError = null,
        )
    }

    fun openSettings() {
        _state.value = _state.value.copy(
            section = AppSection.Settings,
            selectedGenre = null,
            rows = emptyList(),
            genres = emptyList(),
            genreItems = emptyList(),
            errorDetails = null,
            errorMessage = null,
            isLoading = false,
            hasMoreContent = false,
            loadMoreError = null,
        )
    }

    fun openAddons() {
        _state.value = _state.value.copy(
            section = AppSection.Addons,
            selectedGenre = null,
            rows = emptyList(),
            genres = emptyList(),
            genreItems = emptyList(),
            errorDetails = null,
            errorMessage = null,
            isLoading = false,
            hasMoreContent = false,
            loadMoreError = null,
        )
    }

    fun openDetails(item: MediaItemUi) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                selectedItem = item,
                selectedDetails = null,
                isDetailsLoading = true,
                autoplayAllTriggered = false,
                detailsMessage = null,
                addonSources = null,
                isSourcesLoading = false,
                sourceMessage = null,
                pendingPlayback = null,
            )
            // Opening another item while this request runs changes selectedItem, so both callbacks
            // drop the stale result instead of overwriting the newer item's details.
            runCatching { repository.details(item) }
                .onSuccess { details ->
                    if (_state.value.selectedItem != item) return@onSuccess
                    // autoplayAllTriggered records whether autoplay was on when these details
                    // arrived, so it is true only when loadSources is started below.
                    _state.value = _state.value.copy(
                        selectedDetails = details,
                        isDetailsLoading = false,
                        autoplayAllTriggered = _state.value.autoplayAll,
                    )
                    if (_state.value.autoplayAll) {
                        loadSources(item)
                    }
                }
                .onFailure { throwable ->
                    if (_state.value.selectedItem != item) return@onFailure
                    _state.value = _state.value.copy(
                        isDetailsLoading = false,
                        detailsMessage = throwable.localizedMessage
                            ?: "Unable to load ${item.title}.",
                    )
                }
        }
    }

    private fun MediaDetailsUi.toMediaItemUi(): MediaItemUi =
        MediaItemUi(
            id = id,
            title = title,
            overview = overview,
            posterPath = posterPath,
            backdropPath = backdropPath,
            releaseDate = releaseDate,
            voteAverage = voteAverage,
            mediaType = mediaType,
            contentId = contentId,
            catalogAddonType = addonType,
            addonMeta = addonMeta,
        )

    fun loadGenres() {
        // Only flags and errors are reset here; rows, genres and the selected genre are left for
        // discover.open() to deal with.
        _state.value = _state.value.copy(
            section = AppSection.Genres,
            errorDetails = null,
            loadMoreError = null,
            isLoadingMore = false,
            hasMoreContent = false,
            isLoading = false,
            errorMessage = null,
        )
        discover.open()
    }

    fun selectGenre(genre: GenreUi) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                isLoading = true,
                selectedGenre = genre,
                genreItems = emptyList(),
                errorMessage = null,
            )
            runCatching { repository.genreItems(genre) }
                .onSuccess { items ->
                    if (_state.value.section == AppSection.Genres && _state.value.selectedGenre == genre) {
                        _state.value = _state.value.copy(isLoading = false, genreItems = items)
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    _state.value = _state.value.copy(
                        isLoading = false,
                        errorMessage = throwable.localizedMessage ?: "Unable to load ${genre.name}.",
                    )
                }
        }
    }

    private fun loadRows(section: AppSection, loader: suspend () -> List<MediaRow>) {
        // Only one rows load runs at a time; cancelling the previous one keeps a slower, older
        // request from landing after a newer one.
        rowsJob?.cancel()
        rowsJob = viewModelScope.launch {
            // Rows stay visible while the same section reloads; genre data survives only on the genre screen.
            _state.value = _state.value.copy(
                section = section,
                rows = if (_state.value.section == section) _state.value.rows else emptyList(),
                genres = if (section == AppSection.Genres) _state.value.genres else emptyList(),
                selectedGenre = if (section == AppSection.Genres) _state.value.selectedGenre else null,
                genreItems = if (section == AppSection.Genres) _state.value.genreItems else emptyList(),
                isLoading = true,
                errorMessage = null,
                errorDetails = null,
                loadMoreError = null,
                hasMoreContent = false,
            )

            runCatching { loader() }
                .onSuccess { rows ->
                    if (_state.value.section == section) {
                        _state.value = _state.value.copy(isLoading = false, rows = rows)
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    _state.value = _state.value.copy(
                        isLoading = false,
                        errorMessage = throwable.localizedMessage ?: "Unable to load Phantom Movies.",
                    )
                }
        }
    }

    private fun loadLocalRow(section: AppSection, title: String, loader: () -> List<MediaItemUi>) {
        _state.value = _state.value.copy(
            section = section,
            isLoading = true,
            rows = emptyList(),
            genres = emptyList(),
            selectedGenre = null,
            genreItems = emptyList(),
            errorMessage = null,
            errorDetails = null,
            loadMoreError = null,
            hasMoreContent = false,
        )
        // The loader runs on the calling thread, so isLoading is set back to false before this
        // call returns.
        val items = loader()
        _state.value = _state.value.copy(
            isLoading = false,
            rows = if (items.isEmpty()) emptyList() else listOf(MediaRow(title, items)),
        )
    }

    private fun loadSignedOutRow(section: AppSection) {
        _state.value = _state.value.copy(
            section = section,
            isLoading = false,
            rows = emptyList(),
            loadMoreError = null,
            genres = emptyList(),
            selectedGenre = null,
            genreItems = emptyList(),
            errorMessage = null,
            errorDetails = null,
            hasMoreContent = false,
        )
    }

}

/**
 * Sealed, so a when over TvPlayable needs no else branch, and a new subtype must be handled
 * wherever one is used.
 */
sealed interface TvPlayable {
    val title: String
    val url: String

    data class Direct(override val title: String, override val url: String) : TvPlayable
    data class Web(override val title: String, override val url: String) : TvPlayable
}
