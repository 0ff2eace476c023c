package com.rentalin.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentalin.tv.data.PhantomRepository
import com.rentalin.tv.data.TvAccountRepository
import com.rentalin.tv.data.TvAddonRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Holds the single UI state for every section and cancels superseded search and detail loads by
 * job.
 */
class RentaLinTvViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PhantomRepository()
    val addonRepository = TvAddonRepository(application.applicationContext)
    internal val accountRepository = TvAccountRepository(application.applicationContext)

    private var detailsJob: Job? = null
    private var searchJob: Job? = null
    private var seasonJob: Job? = null
    private var sourcesJob: Job? = null

    private fun refreshCurrentSection() {
        when (_state.value.section) {
            AppSection.Home -> loadHome()
            AppSection.Movies -> loadMovies()
            AppSection.Tv -> loadTv()
            // With a genre selected, that genre's titles are reloaded; otherwise the genre list
            // is.
            AppSection.Genres -> _state.value.selectedGenre?.let { selectGenre(it) } ?: loadGenres()
            AppSection.Favorites -> loadFavorites()
            AppSection.Board -> openBoard()
            AppSection.Continue -> loadContinueWatching()
            AppSection.History -> loadWatchHistory()
            AppSection.Profile -> openProfile()
            AppSection.Settings -> openSettings()
            AppSection.Addons -> openAddons()
            else -> Unit
        }
    }

    /** Opens the search modal and clears the current selection. */
    fun openSearch() {
        _state.value = _state.value.copy(
            selectedMovie = null,
            selectedTv = null,
            tvVideos = emptyList(),
            movieSources = null,
            tvSources = null,
            selectedSeason = 0L,
            isSearchOpen = true,
            error = null,
        )
    }

    fun closeSearch() {
        _state.value = _state.value.copy(
            isSearchOpen = false,
            isSearching = false,
        )
    }

    fun search(query: String) {
        // Cancel before the blank check so a pending job for an older query cannot repopulate
        // cleared results.
        searchJob?.cancel()
        _state.value = _state.value.copy(searchQuery = query)
        if (query.isBlank()) {
            _state.value = _state.value.copy(
                isSearching = false,
                searchResults = emptyList(),
            )
            return
        }

        searchJob = viewModelScope.launch {
            // Debounce: each call cancels the previous job first, so only a query left unchanged
            // for 250 ms reaches the repositories.
            delay(250)
            _state.value = _state.value.copy(isSearching = true, error = null)
            val normalizedQuery = query.trim()
            // runCatching also catches cancellation, so the failure branch rethrows it; otherwise
            // a search cancelled by a newer keystroke would show an error.
            runCatching {
                // Both sources must succeed; if either throws, the whole search fails and no
                // partial results are shown.
                repository.search(normalizedQuery) + addonRepository.search(normalizedQuery)
            }
                .onSuccess { results ->
                    // Ignore stale results if the user kept typing.
                    if (_state.value.searchQuery.trim() == normalizedQuery) {
                        _state.value = _state.value.copy(
                            isSearching = false,
                            searchResults = results,
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    _state.value = _state.value.copy(
                        isSearching = false,
                        error = error.localizedMessage ?: "Unable to search.",
                    )
                }
        }
    }

    fun closeDetails() {
        _state.value = _state.value.copy(isDetailsOpen = false)
        // Cancel in-flight detail, source and season loads before clearing, so a late response
        // cannot write a stale selection back.
        detailsJob?.cancel()
        sourcesJob?.cancel()
        seasonJob?.cancel()
        _state.value = _state.value.copy(
            selectedMovie = null,
            selectedTv = null,
            movieVideos = emptyList(),
            tvVideos = emptyList(),
            movieSources = null,
            tvSources = null,
            selectedSeason = 0L,
            selectedEpisode = null,
            seasonEpisodes = emptyList(),
            isLoading = false,
            isSearchOpen = false,
            error = null,
        )
    }

    // --- account / addons ------------------------------------------------

    /** Email and password sign-in. */
    fun signIn(email: String, password: String) {
        // Blank input is rejected without launching, so the loading flag is never set.
        if (email.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(authError = "Enter your email and password.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isAuthLoading = true, authError = null)
            runCatching { accountRepository.signIn(email, password) }
                .onSuccess { user ->
                    _state.value = _state.value.copy(
                        isAuthLoading = false,
                        currentUser = user,
                        authError = null,
                    )
                    // Runs only after currentUser is set in state.
                    bootstrapUserData()
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        isAuthLoading = false,
                        authError = error.localizedMessage ?: "Sign in failed.",
                    )
                }
        }
    }
}
