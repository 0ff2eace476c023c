package com.rentalin.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.PhantomRepository
import com.rentalin.tv.data.TvAccountRepository
import com.rentalin.tv.data.TvAddonRepository
import com.rentalin.tv.data.TvLibrarySync
import com.rentalin.tv.torrent.TrackingAccounts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RentaLinTvViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PhantomRepository()
    private val _state = MutableStateFlow(RentaLinTvState())
    val state: StateFlow<RentaLinTvState> = _state.asStateFlow()
    private val library = LocalLibraryStore(application)
    val addonRepository = TvAddonRepository(application)
    internal val discover = DiscoverController(viewModelScope, repository, addonRepository)
    private val accountRepository = TvAccountRepository()
    private val librarySync = TvLibrarySync(application, library, { message ->
        _state.value = _state.value.copy(signInMessage = message)
    }, { message ->
        _state.value = _state.value.copy(historySyncError = message)
    }) {
        // Runs after library sync changes. Favorites are reloaded only while that list is actually
        // on screen, with no details or source picker over it, and an open title gets its favorite
        // flag recomputed.
        refreshAddons()
        val currentState = _state.value
        if (currentState.section == AppSection.Favorites &&
            currentState.details == null &&
            currentState.playbackSources.isEmpty()
        ) {
            loadFavorites(false)
        }
        currentState.details?.let { details ->
            _state.value = _state.value.copy(isFavorite = library.isFavorite(details))
        }
    }

    private var progressListener: ListenerRegistration? = null
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    private var rowsJob: Job? = null
    private var searchJob: Job? = null
    private var detailsJob: Job? = null
    private var seasonJob: Job? = null
    private var favoriteLoadJob: Job? = null
    private var sourcesJob: Job? = null
    private var trackingRefreshJob: Job? = null
    private var trackingPrefs: android.content.SharedPreferences? = null
    private var updateDownloadJob: Job? = null
    private var addonJob: Job? = null
    private var addonSnapshot: String? = null
    private val trackingUpdates = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && (
                key.endsWith("_recommendations") || key.endsWith("_library") || key.endsWith("_token") ||
                    key.startsWith("upnext_") || key == "shelf_order" || key == "hidden_shelves"
                )
        ) {
            // Cancelling the previous refresh means a burst of preference writes ends in one
            // refresh reflecting the last write.
            trackingRefreshJob?.cancel()
            trackingRefreshJob = viewModelScope.launch {
                refreshTrackingState(getApplication())
            }
        }
    }

    init {
        observeTracking()
        authStateListener = accountRepository.addAuthStateListener { user ->
            val changedAccount = _state.value.currentUser?.uid != user?.uid
            if (changedAccount) {
                closeDetails()
            }
            // The old progress listener is removed before the new user is stored, so it cannot
            // keep writing into the new account's state.
            progressListener?.remove()
            progressListener = null
            _state.value = _state.value.copy(
                currentUser = user,
                historySyncError = null,
                signInMessage = null,
                signInCode = null,
            )
            librarySync.start(user?.uid)
            observeTracking()
            refreshAddons()
            if (user != null) {
                bootstrapUserData()
            } else {
                refreshCurrentSection()
            }
        }
        // Retry the cloud sync every 30 seconds while a signed-in user has a sync error.
        viewModelScope.launch {
            // This loop and every other launched job stop when viewModelScope is cancelled as the
            // ViewModel is cleared.
            while (true) {
                delay(30_000)
                if (accountRepository.currentUser() != null && _state.value.historySyncError != null) {
                    bootstrapUserData()
                }
            }
        }
        loadHome()
        checkForUpdateOnLaunch()
    }

    /**
     * Removes the listeners registered in init and observeTracking so their callbacks stop once
     * the ViewModel is gone.
     */
    override fun onCleared() {
        trackingPrefs?.unregisterOnSharedPreferenceChangeListener(trackingUpdates)
        librarySync.close()
        progressListener?.remove()
        authStateListener?.let(accountRepository::removeAuthStateListener)
        super.onCleared()
    }

    private fun observeTracking() {
        // Unregistering first keeps repeated calls from registering the listener twice. When
        // prefs() returns null, nothing is observed.
        trackingPrefs?.unregisterOnSharedPreferenceChangeListener(trackingUpdates)
        trackingPrefs = TrackingAccounts.prefs(getApplication())?.also {
            it.registerOnSharedPreferenceChangeListener(trackingUpdates)
        }
        TrackingAccounts.sync(getApplication())
    }

    /**
     * The launch check stays quiet: no "up to date" message, no failure message, and skipped
     * releases are excluded.
     */
    fun checkForUpdateOnLaunch() {
        viewModelScope.launch { checkForUpdate(showUpToDate = false, includeSkipped = false) }
    }

    fun checkForUpdate(
        showUpToDate: Boolean = true,
        includeSkipped: Boolean = true,
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(updateChecking = true, updateMessage = null)
            runCatching { withContext(Dispatchers.IO) { fetchUpdateInfo(includeSkipped) } }
                .onSuccess { update ->
                    _state.value = _state.value.copy(
                        updateChecking = false,
                        availableUpdate = update,
                        updateMessage = if (update == null && showUpToDate) {
                            "Phantom Movies is up to date."
                        } else {
                            null
                        },
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        updateChecking = false,
                        updateMessage = if (showUpToDate) "Update check failed: ${e.localizedMessage ?: "network error"}" else null,
                    )
                }
        }
    }

}
