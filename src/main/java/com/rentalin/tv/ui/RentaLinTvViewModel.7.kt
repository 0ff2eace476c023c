package com.rentalin.tv.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.ListenerRegistration
import com.rentalin.tv.data.HistorySyncFailure
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.PhantomRepository
import com.rentalin.tv.data.TvAccountRepository
import com.rentalin.tv.data.TvAddonRepository
import com.rentalin.tv.data.TvLibrarySync
import com.rentalin.tv.torrent.TorrentPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RentaLinTvViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PhantomRepository()
    private val library = LocalLibraryStore(application)
    private val addonRepository = TvAddonRepository()
    private val accountRepository = TvAccountRepository()
    private val librarySync = TvLibrarySync(library)

    private var addonJob: Job? = null
    private var addonSnapshot: String? = null
    private var progressListener: ListenerRegistration? = null

    fun createAccount(displayName: String, email: String, password: String, retypePassword: String) {
        // Checks run in order and only the first failure is shown; nothing is sent to the account
        // service until all pass.
        if (displayName.isBlank()) {
            _state.value = _state.value.copy(authError = "Enter a display name.")
            return
        }
        if (password != retypePassword) {
            _state.value = _state.value.copy(authError = "Passwords do not match.")
            return
        }
        if (password.length < 6) {
            _state.value = _state.value.copy(authError = "Password must be at least 6 characters.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isAuthenticating = true, authError = null)
            runCatching { accountRepository.createAccount(displayName, email, password) }
                .onSuccess { user ->
                    _state.value = _state.value.copy(currentUser = user, isAuthenticating = false, authError = null)
                    bootstrapUserData()
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        isAuthenticating = false,
                        authError = error.localizedMessage ?: "Account creation failed.",
                    )
                }
        }
    }

    fun signInWithGoogle(idToken: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isAuthenticating = true, authError = null)
            runCatching { accountRepository.signInWithGoogleIdToken(idToken) }
                .onSuccess { user ->
                    _state.value = _state.value.copy(currentUser = user, isAuthenticating = false, authError = null)
                    bootstrapUserData()
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        isAuthenticating = false,
                        authError = error.localizedMessage ?: "Google sign in failed.",
                    )
                }
        }
    }

    fun showAuthMessage(message: String) {
        _state.value = _state.value.copy(isAuthenticating = false, authError = message)
    }

    fun signOut() {
        accountRepository.signOut()
        _state.value = _state.value.copy(
            settingsMessage = null,
            currentUser = null,
            isAuthenticating = false,
            authError = null,
        )
        refreshCurrentSection()
    }

    fun dismissAuthMessage() {
        _state.value = _state.value.copy(authError = null)
    }

    fun refreshAccountData() {
        refreshAddons()
        // A null id is passed on when signed out; cloud progress is bootstrapped only for a
        // signed-in user.
        librarySync.start(accountRepository.currentUser()?.uid)
        if (accountRepository.currentUser() != null) {
            bootstrapUserData()
        }
    }

    private fun historySyncFailed(error: Throwable, operation: String = "upload") {
        // When describe returns null the failure is dropped, with no log and no state change.
        val message = HistorySyncFailure.describe(error, operation) ?: return
        Log.w("PhantomSync", "TV history $operation failed", error)
        _state.value = _state.value.copy(syncErrorMessage = message)
    }

    private fun bootstrapUserData() {
        // The user id is read once here, so every snapshot is applied for the user signed in when
        // the listener was attached.
        val userId = accountRepository.currentUser()?.uid
        // Remove any earlier listener first so repeated bootstraps keep only one active.
        progressListener?.remove()
        progressListener = accountRepository.observeProgressSnapshots(
            onEntries = { cloudProgress, hasPendingHistoryDeletes ->
                viewModelScope.launch {
                    librarySync.bootstrap(userId, cloudProgress, hasPendingHistoryDeletes)
                }
            },
            onError = { error -> historySyncFailed(error, operation = "download") },
        )
    }

    fun syncAddons() {
        librarySync.refresh()
        // Forcing bypasses the snapshot check, so catalogs reload even when nothing changed.
        refreshAddons(force = true)
    }

    fun refreshAddons(force: Boolean = false) {
        val userId = accountRepository.currentUser()?.uid
        // The key joins the user id and the addon configurations, so a refresh is skipped only
        // when both are unchanged; with no user it reads "null:" followed by the configurations.
        val snapshot = "${userId}:${library.addonConfigurations()}"
        if (!force && snapshot == addonSnapshot) {
            return
        }
        addonSnapshot = snapshot
        // Cancel the previous load so its late result cannot overwrite rows for a newer snapshot.
        addonJob?.cancel()
        addonRepository.clear()
        // Show the stored addon list and empty home rows at once, until the installed addons and
        // catalogs arrive.
        _state.value = _state.value.copy(
            addons = TorrentPreferences.addons(getApplication()),
            homeRows = emptyList(),
        )
        addonJob = viewModelScope.launch {
            val addons = addonRepository.installed()
            val homeRows = addonRepository.homeCatalogs(addons)
            _state.value = _state.value.copy(
                addons = addons,
                homeRows = homeRows,
            )
        }
    }

}
