package com.rentalin.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.MediaRow
import com.rentalin.tv.data.PhantomRepository
import com.rentalin.tv.data.TrackingBridge
import com.rentalin.tv.data.TvAccountRepository
import com.rentalin.tv.data.TvLibrarySync
import com.rentalin.tv.data.getLibraryKey
import com.rentalin.tv.updates.TvUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Screen state and actions for the TV app: app updates and loading the home, movie, TV and
// favourites rows.
class RentaLinTvViewModel(
    application: Application,
    private val library: LocalLibraryStore,
    private val accountRepository: TvAccountRepository,
    private val librarySync: TvLibrarySync
) : AndroidViewModel(application) {
    private val repository = PhantomRepository()
    private var updateDownloadJob: Job? = null

    fun startUpdateNow() {
        val info = _state.value.updateInfo ?: return
        viewModelScope.launch {
            val downloadId = withContext(Dispatchers.IO) { downloadUpdate(info) }
            // A negative id means the download never started, so the in-progress flag is reset.
            if (downloadId < 0) {
                _state.value = _state.value.copy(
                    updateMessage = "Could not start update download.",
                    updateDownloadInProgress = false
                )
                return@launch
            }
            _state.value = _state.value.copy(
                updateDownloadProgress = null,
                updateDownloadInProgress = true
            )
            // Cancel any earlier progress watcher first, so only one coroutine updates the
            // download progress at a time.
            updateDownloadJob?.cancel()
            // This runs as a child of the outer coroutine, so it is also cancelled when
            // viewModelScope is cleared.
            updateDownloadJob = launch { runUpdateDownload(downloadId) }
        }
    }

    /**
     * Only clears the prompt; unlike skipUpdateVersion, nothing is stored, so this version can be
     * offered again.
     */
    fun updateOnNextLaunch() {
        _state.value = _state.value.copy(
            updateInfo = null,
            updateMessage = null,
            updateDownloadProgress = null,
            updateDownloadInProgress = false
        )
    }

    fun skipUpdateVersion() {
        val info = _state.value.updateInfo ?: return
        TvUpdateManager.skipVersion(getApplication(), info.versionCode)
        _state.value = _state.value.copy(
            updateInfo = null,
            updateMessage = null,
            updateDownloadProgress = null,
            updateDownloadInProgress = false
        )
    }

    fun dismissUpdateMessage() {
        _state.value = _state.value.copy(updateMessage = null)
    }

    fun loadHome() {
        loadRows(AppSection.Home) { repository.homeRows().withContinueWatching() }
    }

    fun loadMovies() {
        loadRows(AppSection.Movies) { repository.movieRows() }
    }

    fun loadTv() {
        loadRows(AppSection.Tv) { repository.tvRows() }
    }

    private var favoriteLoadJob: Job? = null

    fun loadFavorites() {
        loadFavorites(refreshCloud = true)
    }

    private fun loadFavorites(refreshCloud: Boolean) {
        if (refreshCloud) librarySync.refresh()
        // Cancel the previous load so an older, slower result cannot overwrite a newer one.
        favoriteLoadJob?.cancel()
        favoriteLoadJob = viewModelScope.launch {
            // Capture the user before loading so the result can be dropped if the account changes
            // meanwhile.
            val userId = accountRepository.currentUser()?.uid
            _state.value = _state.value.copy(
                section = AppSection.Favorites,
                listRows = emptyList(),
                selectedItem = null,
                selectedDetails = null,
                isDetailsLoading = false,
                isLoading = true,
                error = null,
            )
            val localFavorites = library.favoriteItems()
            // Keys combine media type and library key, so a movie and a show with the same id stay
            // distinct.
            val localKeys = localFavorites.mapTo(mutableSetOf()) { "${it.mediaType.name}-${it.getLibraryKey()}" }
            val missingReferences = library.favoriteReferences().filterNot { (type, id) ->
                "${type.name}-$id" in localKeys
            }
            // A reference whose details fail to load is skipped instead of failing the whole list.
            val fetchedItems = missingReferences.mapNotNull { (type, id) ->
                runCatching { repository.details(id, type).toMediaItemUi() }.getOrNull()
            }
            // Drop the result if the user changed or the favourites screen was left while loading.
            if (accountRepository.currentUser()?.uid == userId && _state.value.section == AppSection.Favorites) {
                val favorites = (localFavorites + fetchedItems + TrackingBridge.rows(getApplication(), "favorites"))
                    .distinctBy { "${it.mediaType}:${it.getLibraryKey()}" }
                _state.value = _state.value.copy(
                    listRows = listOf(
                        MediaRow("Favorites", favorites),
                        MediaRow("Watchlist", TrackingBridge.rows(getApplication(), "watchlist"))
                    ).filter { it.items.isNotEmpty() },
                    isLoading = false,
                )
            }
        }
    }

}
