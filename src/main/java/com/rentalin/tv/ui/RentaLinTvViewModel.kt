/*
 * Holds all state for the TV screens in one MutableStateFlow and changes it by copying: each
 * action reads _state.value, builds a modified copy and writes it back. Loads run as coroutines
 * kept in per-kind Job fields, and each result is checked against the current state before it is
 * written, so an older load cannot overwrite a newer screen. A title opens through openDetails;
 * movies load sources at once, while TV goes through the season picker, selectSeason, playEpisode
 * and loadSources before startPlayback fills playbackSources, which closePlayer moves back. The
 * auth listener restarts library sync, tracking observation, addon refresh and progress snapshots
 * whenever the account changes. Update checks and addon install and removal write to the same
 * state.
 */
package com.rentalin.tv.ui

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.rentalin.tv.data.EpisodeUi
import com.rentalin.tv.data.GenreUi
import com.rentalin.tv.data.HistorySyncFailure
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.MediaDetailsUi
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaRow
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.PhantomRepository
import com.rentalin.tv.data.SourceLink
import com.rentalin.tv.data.TrackingBridge
import com.rentalin.tv.data.TvAccountRepository
import com.rentalin.tv.data.TvAddonRepository
import com.rentalin.tv.data.TvLibrarySync
import com.rentalin.tv.data.contentKey
import com.rentalin.tv.data.libraryKey
import com.rentalin.tv.torrent.PlaybackPreferences
import com.rentalin.tv.torrent.TorrentPreferences
import com.rentalin.tv.torrent.TrackingAccounts
import com.rentalin.tv.torrent.TrackingRecommendations
import com.rentalin.tv.torrent.TrackingShelves
import com.rentalin.tv.updates.TvUpdateManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class RentaLinTvViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PhantomRepository()
    /**
     * Internal, so any class in the module that is handed this view model can write the state
     * directly; outside callers only get the read-only state below.
     */
    internal val _state = MutableStateFlow(RentaLinTvState())
    val state: StateFlow<RentaLinTvState> = _state.asStateFlow()
    /**
     * Local store shared by favourites, progress, history and addon configurations; librarySync is
     * given the same instance.
     */
    internal val library = LocalLibraryStore(application)
    val addonRepository = TvAddonRepository(application)
    /**
     * Shares viewModelScope, so genre discovery work ends when this view model is cleared.
     */
    internal val discover = DiscoverController(viewModelScope, repository, addonRepository)
    internal val accountRepository = TvAccountRepository()
    /**
     * The first callback stores favourite sync errors and the second stores addon sync errors. The
     * trailing lambda re-reads local data. refreshAddons returns early unless the user or the
     * stored addon configurations changed. Favourites are reloaded only while that list is the
     * visible screen, and the open details get a fresh favourite flag.
     */
    private val librarySync = TvLibrarySync(application, library, { message ->
        _state.value = _state.value.copy(favoriteSyncError = message)
    }, { message ->
        _state.value = _state.value.copy(addonSyncError = message)
    }) {
        refreshAddons()
        val currentState = _state.value
        // Reloads only when no details page and no player sit over the favourites list, so an open
        // title is not disturbed.
        if (currentState.section == AppSection.Favorites &&
            currentState.details == null &&
            currentState.playbackSources.isEmpty()
        ) {
            // false skips librarySync.refresh, so this sync callback does not start another cloud
            // refresh.
            loadFavorites(false)
        }
        // The favourite flag is re-read from the store because a sync may have added or removed
        // this title.
        currentState.details?.let { details ->
            _state.value = _state.value.copy(favorite = library.isFavorite(details))
        }
    }

    /**
     * Firestore registration for cloud progress snapshots; bootstrapUserData replaces it, and the
     * auth listener and onCleared remove it.
     */
    private var progressListener: ListenerRegistration? = null
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    /**
     * One job per kind of load; starting a new load of that kind cancels the previous one so only
     * the latest result can land.
     */
    private var rowsJob: Job? = null
    private var searchJob: Job? = null
    private var detailsJob: Job? = null
    private var seasonJob: Job? = null
    private var favoriteLoadJob: Job? = null
    private var sourcesJob: Job? = null
    private var trackingRefreshJob: Job? = null
    /**
     * Kept so observeTracking can unregister from the previous preferences object before
     * registering on a new one.
     */
    private var trackingPrefs: SharedPreferences? = null
    private var updateDownloadJob: Job? = null
    private var addonJob: Job? = null
    /**
     * Key of the last addon refresh in the form "uid:configurations", for example "null:[]" when
     * signed out with nothing installed; equal keys make refreshAddons return early.
     */
    private var addonSnapshot: String? = null
    /**
     * Held in a field because SharedPreferences keeps only weak references to its change
     * listeners. Only keys that look tracking-related qualify, for example one ending in "_token"
     * or starting with "upnext_". A burst of changes cancels the pending job each time, so only
     * one refresh runs after the last change.
     */
    private val trackingUpdates = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && (
                key.endsWith("_recommendations") || key.endsWith("_library") || key.endsWith("_token") ||
                    key.startsWith("upnext_") || key == "shelf_order" || key == "hidden_shelves"
                )
        ) {
            trackingRefreshJob?.cancel()
            trackingRefreshJob = viewModelScope.launch {
                ContinueWatchingTracker(this@RentaLinTvViewModel)()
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
            // The old listener belongs to the previous account; for a signed-in user
            // bootstrapUserData registers a new one, while a signed-out user is left with none.
            progressListener?.remove()
            progressListener = null
            _state.value = _state.value.copy(
                currentUser = user,
                historySyncError = null,
                favoriteSyncError = null,
            )
            // A null uid is passed through when signed out.
            librarySync.start(user?.uid)
            observeTracking()
            refreshAddons()
            if (user != null) {
                bootstrapUserData()
            } else {
                // Signed-out refresh makes user-only sections such as Continue and History fall
                // back to their empty rows.
                refreshCurrentSection()
            }
        }
        // Retry the cloud sync every 30 seconds while a signed-in user has a sync error.
        viewModelScope.launch {
            while (true) {
                delay(30_000)
                if (accountRepository.currentUser() != null && _state.value.historySyncError != null) {
                    // bootstrapUserData removes the current snapshot registration before adding a
                    // new one, so repeated retries do not stack listeners.
                    bootstrapUserData()
                }
            }
        }
        // Home rows load as soon as the view model is built, and the launch update check reports
        // nothing unless an update exists.
        loadHome()
        checkForUpdateOnLaunch()
    }

    /**
     * Launched jobs stop with viewModelScope on their own; only the preference listener, library
     * sync, Firestore registration and auth listener need explicit release.
     */
    override fun onCleared() {
        trackingPrefs?.unregisterOnSharedPreferenceChangeListener(trackingUpdates)
        librarySync.close()
        progressListener?.remove()
        authStateListener?.let(accountRepository::removeAuthStateListener)
        super.onCleared()
    }

    private fun observeTracking() {
        // Unregistering first keeps at most one registration even when this runs again after each
        // auth change.
        trackingPrefs?.unregisterOnSharedPreferenceChangeListener(trackingUpdates)
        // The preferences may be null, in which case no listener is registered and trackingPrefs
        // stays null.
        trackingPrefs = TrackingAccounts.prefs(getApplication())?.also {
            it.registerOnSharedPreferenceChangeListener(trackingUpdates)
        }
        TrackingAccounts.sync(getApplication())
    }

    fun checkForUpdateOnLaunch() {
        viewModelScope.launch { checkForUpdate(showUpToDate = false, includeSkipped = false) }
    }

    /**
     * showUpToDate decides whether "up to date" and failure texts are shown; with both flags
     * false, as at launch, a failed or empty check changes only updateChecking. includeSkipped is
     * passed on to checkForUpdateInfo.
     */
    fun checkForUpdate(
        showUpToDate: Boolean = true,
        includeSkipped: Boolean = true,
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(updateChecking = true, updateMessage = null)
            // The check runs on the IO dispatcher; the state writes after it happen back on the
            // launching coroutine.
            runCatching { withContext(Dispatchers.IO) { checkForUpdateInfo(includeSkipped) } }
                .onSuccess { update ->
                    _state.value = _state.value.copy(
                        updateChecking = false,
                        updateInfo = update,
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

    /**
     * Does nothing unless a pending update is in state.
     */
    fun startUpdateNow() {
        val info = _state.value.updateInfo ?: return
        viewModelScope.launch {
            val downloadId = withContext(Dispatchers.IO) { UpdateDownloadStarter(this@RentaLinTvViewModel, info)() }
            // A negative id from the download starter means the download could not be started.
            if (downloadId < 0) {
                _state.value = _state.value.copy(
                    updateMessage = "Could not start update download.",
                    updateDownloading = false
                )
                return@launch
            }
            _state.value = _state.value.copy(
                updateDownloadProgress = null,
                updateDownloading = true
            )
            // The poller is a child of this coroutine inside viewModelScope, and any earlier
            // poller is cancelled first so only one tracks progress.
            updateDownloadJob?.cancel()
            updateDownloadJob = launch { UpdateProgressPoller(this@RentaLinTvViewModel, downloadId)() }
        }
    }

    /**
     * Only hides the prompt for this session; unlike skipUpdateVersion, it records nothing, so the
     * same version is offered at the next check.
     */
    fun updateOnNextLaunch() {
        _state.value = _state.value.copy(
            updateInfo = null,
            updateMessage = null,
            updateDownloadProgress = null,
            updateDownloading = false
        )
    }

    fun skipUpdateVersion() {
        val info = _state.value.updateInfo ?: return
        // The skipped version code is stored, so later checks that run with includeSkipped = false
        // leave it out.
        TvUpdateManager.skipVersion(getApplication(), info.versionCode)
        _state.value = _state.value.copy(
            updateInfo = null,
            updateMessage = null,
            updateDownloadProgress = null,
            updateDownloading = false
        )
    }

    fun dismissUpdateMessage() {
        _state.value = _state.value.copy(updateMessage = null)
    }

    fun loadHome() {
        // Home rows from the repository pass through withContinueWatching, which adds the local
        // and tracking shelves.
        loadRows(AppSection.Home) { withContinueWatching(repository.homeRows()) }
    }

    fun loadMovies() {
        loadRows(AppSection.Movies) { repository.movieRows() }
    }

    fun loadTv() {
        loadRows(AppSection.Tv) { repository.tvRows() }
    }

    fun loadFavorites() {
        loadFavorites(refreshCloud = true)
    }

    /**
     * With refreshCloud true, a cloud refresh is started first; this local load runs without
     * waiting for it.
     */
    internal fun loadFavorites(refreshCloud: Boolean) {
        if (refreshCloud) librarySync.refresh()
        favoriteLoadJob?.cancel()
        favoriteLoadJob = viewModelScope.launch {
            // Captured before loading so the result can be discarded if another account signs in
            // meanwhile.
            val userId = accountRepository.currentUser()?.uid
            _state.value = _state.value.copy(
                section = AppSection.Favorites,
                rows = emptyList(),
                selectedItem = null,
                loading = true,
                error = null,
            )
            val localFavorites = library.favoriteItems()
            // Keys look like "Movie-550" for a movie whose libraryKey is "550"; references with no
            // matching local item are fetched below.
            val localKeys = localFavorites.mapTo(mutableSetOf()) { "${it.mediaType.name}-${it.libraryKey}" }
            val missingReferences = library.favoriteReferences().filterNot { (type, id) ->
                "${type.name}-$id" in localKeys
            }
            // Each missing favourite is fetched on its own; one that fails is dropped instead of
            // failing the whole list.
            val fetchedItems = missingReferences.mapNotNull { (type, id) ->
                runCatching { repository.details(id, type).toMediaItemUi() }.getOrNull()
            }
            // Drop the result if the user changed or the favourites screen was left while loading.
            if (accountRepository.currentUser()?.uid == userId && _state.value.section == AppSection.Favorites) {
                // distinctBy keeps the first occurrence, so a local item wins over a fetched or
                // tracking copy of the same title.
                val favorites = (localFavorites + fetchedItems + TrackingBridge.rows(getApplication(), "favorites"))
                    .distinctBy { "${it.mediaType}:${it.libraryKey}" }
                // Empty rows are filtered out, so with no favourites and no watchlist the section
                // shows no rows.
                _state.value = _state.value.copy(
                    rows = listOf(
                        MediaRow("Favorites", favorites),
                        MediaRow("Watchlist", TrackingBridge.rows(getApplication(), "watchlist"))
                    ).filter { it.items.isNotEmpty() },
                    loading = false,
                )
            }
        }
    }

    /**
     * Board loads nothing; switching to it clears rows and genre data so the previous screen's
     * content does not show.
     */
    fun openBoard() {
        _state.value = _state.value.copy(
            section = AppSection.Board,
            selectedGenre = null,
            rows = emptyList(),
            genres = emptyList(),
            genreItems = emptyList(),
            error = null,
            loading = false,
        )
    }

    /**
     * Signed-out users get an empty section instead of the local continue list.
     */
    fun loadContinueWatching() {
        if (_state.value.currentUser == null) {
            loadSignedOutRow(AppSection.Continue)
            return
        }
        // Runs synchronously through loadLocalRow, so the section is filled before this returns.
        loadLocalRow(AppSection.Continue, "Continue Watching") { library.continueItems() }
    }

    /**
     * Same signed-out rule as Continue: history rows are read only for a signed-in user.
     */
    fun loadWatchHistory() {
        if (_state.value.currentUser == null) {
            loadSignedOutRow(AppSection.History)
            return
        }
        loadLocalRow(AppSection.History, "Watch History") { library.historyItems() }
    }

    /**
     * Profile is a static section; the same reset as Board clears rows, genres and errors.
     */
    fun openProfile() {
        _state.value = _state.value.copy(
            section = AppSection.Profile,
            selectedGenre = null,
            rows = emptyList(),
            genres = emptyList(),
            genreItems = emptyList(),
            error = null,
            loading = false,
        )
    }

    /**
     * Same reset as Board and Profile, with the Settings section selected.
     */
    fun openSettings() {
        _state.value = _state.value.copy(
            section = AppSection.Settings,
            selectedGenre = null,
            rows = emptyList(),
            genres = emptyList(),
            genreItems = emptyList(),
            error = null,
            loading = false,
        )
    }

    /**
     * Same reset again; the addon list itself comes from state.addons, which refreshAddons keeps
     * current.
     */
    fun openAddons() {
        _state.value = _state.value.copy(
            section = AppSection.Addons,
            selectedGenre = null,
            rows = emptyList(),
            genres = emptyList(),
            genreItems = emptyList(),
            error = null,
            loading = false,
        )
    }

    /**
     * Turns loaded details back into a list item: fetched favourites use it, and so does
     * closePlayer when it restores selectedItem.
     */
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
            addonType = addonType,
            addonMeta = addonMeta,
        )

    /**
     * Only switches the section; the genre list is loaded through discover.open.
     */
    fun loadGenres() {
        _state.value = _state.value.copy(
            section = AppSection.Genres,
            loading = false,
            error = null,
        )
        discover.open()
    }

    /**
     * No job is kept, so an earlier genre request still runs; its result is written only if the
     * section is still Genres and that genre is still selected.
     */
    fun selectGenre(genre: GenreUi) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                loading = true,
                selectedGenre = genre,
                genreItems = emptyList(),
                error = null,
            )
            // A CancellationException caught by runCatching is rethrown below so cancellation is
            // not reported as an error.
            runCatching { repository.genreItems(genre) }
                .onSuccess { items ->
                    if (_state.value.section == AppSection.Genres && _state.value.selectedGenre == genre) {
                        _state.value = _state.value.copy(loading = false, genreItems = items)
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    _state.value = _state.value.copy(
                        loading = false,
                        error = throwable.localizedMessage ?: "Unable to load ${genre.name}.",
                    )
                }
        }
    }

    /**
     * Example: reloading Home while on Home keeps the current rows until the new ones arrive,
     * while going from Movies to Tv clears them at once.
     */
    private fun loadRows(section: AppSection, loader: suspend () -> List<MediaRow>) {
        rowsJob?.cancel()
        rowsJob = viewModelScope.launch {
            // Rows stay visible while the same section reloads; genre data survives only on the genre screen.
            _state.value = _state.value.copy(
                section = section,
                rows = if (_state.value.section == section) _state.value.rows else emptyList(),
                genres = if (section == AppSection.Genres) _state.value.genres else emptyList(),
                selectedGenre = if (section == AppSection.Genres) _state.value.selectedGenre else null,
                genreItems = if (section == AppSection.Genres) _state.value.genreItems else emptyList(),
                loading = true,
                error = null,
            )

            runCatching { loader() }
                .onSuccess { rows ->
                    if (_state.value.section == section) {
                        _state.value = _state.value.copy(loading = false, rows = rows)
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    _state.value = _state.value.copy(
                        loading = false,
                        error = throwable.localizedMessage ?: "Unable to load Phantom Movies.",
                    )
                }
        }
    }

    /**
     * Unlike loadRows, this runs without a coroutine, so no job is kept and nothing can be
     * cancelled.
     */
    private fun loadLocalRow(section: AppSection, title: String, loader: () -> List<MediaItemUi>) {
        _state.value = _state.value.copy(
            section = section,
            loading = true,
            rows = emptyList(),
            genres = emptyList(),
            selectedGenre = null,
            genreItems = emptyList(),
            error = null,
        )
        // The loader runs on the calling thread, so loading is set back to false before this
        // call returns.
        val items = loader()
        _state.value = _state.value.copy(
            loading = false,
            rows = if (items.isEmpty()) emptyList() else listOf(MediaRow(title, items)),
        )
    }

    private fun loadSignedOutRow(section: AppSection) {
        _state.value = _state.value.copy(
            section = section,
            loading = false,
            rows = emptyList(),
            genres = emptyList(),
            selectedGenre = null,
            genreItems = emptyList(),
            error = null,
        )
    }

    /**
     * Runs on the Default dispatcher. Rows titled "Continue Watching" or "Up Next", and rows whose
     * titles start with a tracker prefix, are removed from the input and rebuilt, so they appear
     * once. The result is the local continue row if it is not empty, then the remaining repository
     * rows, then the tracking shelves.
     */
    suspend fun withContinueWatching(rows: List<MediaRow>) = withContext(Dispatchers.Default) {
        // Tracking recommendations are refreshed before the shelves below are read.
        TrackingRecommendations.refresh(getApplication())
        val curated = rows.filterNot {
            it.title == "Continue Watching" || it.title == "Up Next" || it.title.startsWith("Trakt · ") || it.title.startsWith("SIMKL · ")
        }
        val continueItems = library.continueItems()
        val trackingRows = TrackingShelves.rows(getApplication()).map { (title, items) -> MediaRow(title, items.map(TrackingBridge::item)) }
        listOf(MediaRow("Continue Watching", continueItems)).filter { it.items.isNotEmpty() } + curated + trackingRows
    }

    fun openDetails(item: MediaItemUi) {
        // Season, source and previous details work all belong to the old title, so they are
        // cancelled before the state is reset.
        seasonJob?.cancel(); sourcesJob?.cancel(); detailsJob?.cancel()
        detailsJob = viewModelScope.launch {
            _state.value = _state.value.copy(
                selectedItem = item,
                details = null,
                sources = emptyList(),
                playbackSources = emptyList(),
                playbackDetails = null,
                playbackEpisode = null,
                playbackStartPositionMs = 0L,
                selectedSeasonNumber = null,
                episodes = emptyList(),
                episodesLoading = false,
                episodesError = null,
                sourcesLoading = false,
                favorite = false,
                progress = null,
                loading = true,
                error = null
            )
            try {
                // Items with a contentId come from an addon and load through addonRepository; the
                // rest load through the main repository by id and type.
                val loaded = if (item.contentId.isNotBlank()) addonRepository.details(item) else repository.details(item.id, item.mediaType)
                // Saved progress is read only for a signed-in user.
                val progress = if (_state.value.currentUser != null) library.progressFor(loaded) else null
                // The season starts at the item's suggested season, else at the season of the
                // saved progress, else stays unset.
                _state.value = _state.value.copy(seasonPickerOpen = false, sourcePickerOpen = false, details = loaded, sources = emptyList(), playbackEpisode = null, favorite = library.isFavorite(loaded), progress = progress, selectedSeasonNumber = item.suggestedSeason ?: progress?.seasonNumber, loading = false)
                // Movies need no episode, so their sources load right away; TV waits until an
                // episode is chosen.
                if (loaded.mediaType == MediaType.Movie) loadSources(loaded, null)
                if (item.contentId.isBlank()) {
                    // Enrichment is optional; keep the loaded details if it fails.
                    val enriched = try {
                        addonRepository.enrich(loaded)
                    } catch (error: CancellationException) { throw error } catch (error: Exception) { loaded }
                    val current = _state.value
                    // The enriched details are written only if the same title is still open.
                    if (current.details?.contentKey == loaded.contentKey && current.details?.mediaType == loaded.mediaType) _state.value = current.copy(details = enriched)
                }
            } catch (error: CancellationException) { throw error } catch (error: Throwable) { _state.value = _state.value.copy(loading = false, error = error.localizedMessage ?: "Unable to load details.") }
        }
    }

    /**
     * A TV title with no episode chosen opens the season picker; anything else opens the source
     * picker.
     */
    fun playCurrentTitle() {
        val state = _state.value
        if (state.details?.mediaType == MediaType.Tv && state.playbackEpisode == null) openSeasonPicker() else _state.value = state.copy(sourcePickerOpen = true)
    }

    fun dismissSources() { _state.value = _state.value.copy(sourcePickerOpen = false) }

    /**
     * Does nothing without details, for a TV title with no episode, or when the source list is
     * empty.
     */
    fun startPlayback(index: Int) {
        val state = _state.value
        val playbackDetails = state.details ?: return
        if (playbackDetails.mediaType == MediaType.Tv && state.playbackEpisode == null) return
        // Example: sources [A, B, C] with index 1 become [B, C, A]. An index past the end leaves
        // the order unchanged, because drop gives an empty list and take the whole list; a
        // negative index makes drop throw, and loadSources coerces its index to at least 0 before
        // calling.
        state.sources.takeIf(List<SourceLink>::isNotEmpty)?.let { links ->
            // Rotate the list so the chosen source comes first.
            _state.value = state.copy(
                sourcePickerOpen = false,
                playbackSources = links.drop(index) + links.take(index),
                playbackDetails = playbackDetails,
                playbackEpisode = state.playbackEpisode,
                playbackStartPositionMs = resumePositionFor(playbackDetails, state.playbackEpisode),
                // The chosen source's addon is listed first the next time sources are shown.
                preferredSourceAddonId = links.getOrNull(index)?.addonId ?: state.preferredSourceAddonId
            )
        }
    }

    /**
     * Saved progress is cleared locally at once, so resumePositionFor returns 0 for the next
     * playback; the cloud clear runs in the background and its failure is ignored.
     */
    fun playFromBeginning() {
        val snapshot = _state.value
        val activeDetails = snapshot.details ?: return
        if (snapshot.currentUser != null) {
            val progress = library.progressFor(activeDetails, snapshot.playbackEpisode)
            if (progress != null) {
                library.clearProgressKey(progress.key)
                viewModelScope.launch {
                    runCatching { accountRepository.clearProgress(progress) }
                }
            }
        }
        _state.value = snapshot.copy(progress = null)
        // This only reopens the picker; playback starts when a source is chosen.
        playCurrentTitle()
    }

    /**
     * Any source load for the previous episode is cancelled, and playbackEpisode is cleared so
     * sources are not shown for an episode of another season.
     */
    fun selectSeason(seasonNumber: Int) {
        seasonJob?.cancel()
        sourcesJob?.cancel()
        val currentDetails = _state.value.details ?: return
        if (currentDetails.mediaType != MediaType.Tv) return
        _state.value = _state.value.copy(
            sourcesLoading = false,
            sources = emptyList(),
            playbackEpisode = null,
            selectedSeasonNumber = seasonNumber,
            episodes = emptyList(),
            episodesLoading = true,
            episodesError = null
        )
        seasonJob = viewModelScope.launch {
            try {
                val episodes = episodesFor(currentDetails, seasonNumber)
                val state = _state.value
                // Drop the result if another title or season was selected meanwhile.
                if (state.details?.contentKey != currentDetails.contentKey ||
                    state.details?.mediaType != currentDetails.mediaType ||
                    state.selectedSeasonNumber != seasonNumber
                ) return@launch
                _state.value = state.copy(
                    episodes = episodes,
                    episodesLoading = false
                )
                // A suggested season or episode is used once: once that season's episodes arrive,
                // the suggestion is cleared and the matching episode, if listed, starts at once.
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
                throw cancelled
            } catch (_: Exception) {
                // The error is shown only if the failed request is still the one on screen.
                val state = _state.value
                if (state.details?.contentKey != currentDetails.contentKey ||
                    state.details?.mediaType != currentDetails.mediaType ||
                    state.selectedSeasonNumber != seasonNumber
                ) return@launch
                _state.value = state.copy(
                    episodesError = "Unable to load episodes. Try again.",
                    episodesLoading = false
                )
            }
        }
    }

    /**
     * The picker opens even if the title lists no seasons; in that case no season is loaded.
     */
    fun openSeasonPicker() {
        val currentDetails = _state.value.details ?: return
        if (currentDetails.mediaType != MediaType.Tv) return
        _state.value = _state.value.copy(seasonPickerOpen = true)
        // Reopening keeps the season chosen before; otherwise the first season in the list is
        // used.
        val seasonNumber = _state.value.selectedSeasonNumber ?: currentDetails.seasons.firstOrNull()?.seasonNumber ?: return
        selectSeason(seasonNumber)
    }

    fun closeSeasonPicker() {
        _state.value = _state.value.copy(seasonPickerOpen = false)
    }

    fun playEpisode(episode: EpisodeUi) {
        val details = _state.value.details ?: return
        // Native sources show at once; sourcesLoading stays true until loadSources adds the addon
        // sources.
        val sources = nativeSources(details, episode)
        _state.value = _state.value.copy(
            sourcesLoading = true,
            playbackDetails = details,
            playbackEpisode = episode,
            sources = sources,
            playbackSources = emptyList(),
            playbackStartPositionMs = resumePositionFor(details, episode),
            seasonPickerOpen = false
        )
        loadSources(details, episode)
    }

    /**
     * Local state changes first and the cloud change follows; on the favourites screen the list
     * reloads with a cloud refresh.
     */
    fun toggleFavorite() {
        val details = _state.value.details ?: return
        val favorite = library.toggleFavorite(details)
        _state.value = _state.value.copy(favorite = favorite)
        librarySync.favoriteChanged(details, favorite)
        if (_state.value.section == AppSection.Favorites) loadFavorites()
    }

    /**
     * Saves only during playback by a signed-in user. When buildProgress returns null, nothing is
     * saved.
     */
    fun savePlaybackProgress(positionMs: Long, durationMs: Long) {
        val details = _state.value.playbackDetails ?: return
        if (_state.value.currentUser == null) return
        val progress = library.buildProgress(details, _state.value.playbackEpisode, positionMs, durationMs) ?: return
        library.saveProgress(progress)
        // Progress is re-read by title only, so the details page shows the newest saved entry.
        _state.value = _state.value.copy(progress = library.progressFor(details))
        viewModelScope.launch {
            // The cloud upload is fire-and-forget; its failure is not reported.
            runCatching { accountRepository.syncProgress(progress) }
        }
    }

    fun closePlayer() {
        val snapshot = _state.value
        // Does nothing when no player is open.
        if (snapshot.playbackSources.isEmpty()) return
        val activeDetails = snapshot.playbackDetails ?: snapshot.details
        // Return to the details page of the title that was playing.
        _state.value = snapshot.copy(
            selectedItem = activeDetails?.toMediaItemUi() ?: snapshot.selectedItem,
            details = activeDetails,
            sources = snapshot.playbackSources,
            playbackSources = emptyList(),
            playbackDetails = null,
            playbackStartPositionMs = 0L,
            seasonPickerOpen = false,
            sourcePickerOpen = false
        )
    }

    /**
     * Example: saved progress at S2E3, 600000 ms. Playing S2E3 resumes at 600000, playing S2E4
     * starts at 0, and a TV title with no episode always starts at 0.
     */
    private fun resumePositionFor(details: MediaDetailsUi, episode: EpisodeUi?): Long {
        if (_state.value.currentUser == null) return 0L
        val progress = library.progressFor(details, episode) ?: return 0L
        return if (episode != null) {
            if (progress.seasonNumber == episode.seasonNumber &&
                progress.episodeNumber == episode.episodeNumber
            ) progress.positionMs else 0L
        } else if (details.mediaType == MediaType.Movie) progress.positionMs else 0L
    }

    /**
     * Re-runs the loader of the visible section; sections not listed here are left as they are.
     */
    private fun refreshCurrentSection() {
        when (_state.value.section) {
            AppSection.Home -> loadHome()
            AppSection.Movies -> loadMovies()
            AppSection.Tv -> loadTv()
            // A genre that was open is reloaded; otherwise the genre list opens again.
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
        // searchQuery and searchResults are kept, so reopening search shows the last query and its
        // results.
        _state.value = _state.value.copy(
            selectedItem = null,
            details = null,
            episodes = emptyList(),
            sources = emptyList(),
            playbackEpisode = null,
            selectedSeasonNumber = null,
            sourcePickerOpen = false,
            seasonPickerOpen = false,
            searchOpen = true,
            error = null,
        )
    }

    fun closeSearch() {
        // Query and results are kept for the next openSearch.
        _state.value = _state.value.copy(
            searchOpen = false,
            searchLoading = false,
        )
    }

    /**
     * Debounced: each keystroke cancels the pending job, so for "dun" then "dune" typed within 250
     * ms only "dune" is sent.
     */
    fun search(query: String) {
        searchJob?.cancel()
        _state.value = _state.value.copy(searchQuery = query)
        // A blank query clears results immediately with no request.
        if (query.isBlank()) {
            _state.value = _state.value.copy(
                searchLoading = false,
                searchResults = emptyList(),
            )
            return
        }

        searchJob = viewModelScope.launch {
            delay(250)
            _state.value = _state.value.copy(searchLoading = true, error = null)
            val normalizedQuery = query.trim()
            runCatching {
                // Repository results come before addon results; if either call throws, the whole
                // search reports an error.
                repository.search(normalizedQuery) + addonRepository.search(normalizedQuery)
            }
                .onSuccess { results ->
                    // Ignore stale results if the user kept typing.
                    if (_state.value.searchQuery.trim() == normalizedQuery) {
                        _state.value = _state.value.copy(
                            searchLoading = false,
                            searchResults = results,
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    _state.value = _state.value.copy(
                        searchLoading = false,
                        error = error.localizedMessage ?: "Unable to search.",
                    )
                }
        }
    }

    fun closeDetails() {
        // Cancels pending details, source and season work so none of it reopens the page after
        // closing.
        detailsJob?.cancel()
        sourcesJob?.cancel()
        seasonJob?.cancel()
        // Playback fields are left alone; this clears the details page, its pickers and the search
        // modal.
        _state.value = _state.value.copy(
            selectedItem = null,
            details = null,
            sources = emptyList(),
            episodes = emptyList(),
            sourcePickerOpen = false,
            seasonPickerOpen = false,
            selectedSeasonNumber = null,
            playbackEpisode = null,
            episodesError = null,
            loading = false,
            searchOpen = false,
            error = null,
        )
    }

    // --- account / addons ------------------------------------------------

    /** Email and password sign-in. */
    fun signIn(email: String, password: String) {
        // Blank input is refused here without contacting the account service.
        if (email.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(authMessage = "Enter your email and password.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(authLoading = true, authMessage = null)
            runCatching { accountRepository.signIn(email, password) }
                .onSuccess { user ->
                    _state.value = _state.value.copy(
                        authLoading = false,
                        currentUser = user,
                        authMessage = null,
                    )
                    // Registers cloud progress snapshots for the user that just signed in.
                    bootstrapUserData()
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        authLoading = false,
                        authMessage = error.localizedMessage ?: "Sign in failed.",
                    )
                }
        }
    }

    fun createAccount(displayName: String, email: String, password: String, retypePassword: String) {
        // Checks run in this order, so a blank name is reported before a password mismatch; a
        // five-character password such as "abc12" fails the length rule.
        if (displayName.isBlank()) {
            _state.value = _state.value.copy(authMessage = "Enter a display name.")
            return
        }
        if (password != retypePassword) {
            _state.value = _state.value.copy(authMessage = "Passwords do not match.")
            return
        }
        if (password.length < 6) {
            _state.value = _state.value.copy(authMessage = "Password must be at least 6 characters.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(authLoading = true, authMessage = null)
            runCatching { accountRepository.createAccount(displayName, email, password) }
                .onSuccess { user ->
                    _state.value = _state.value.copy(currentUser = user, authLoading = false, authMessage = null)
                    bootstrapUserData()
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        authLoading = false,
                        authMessage = error.localizedMessage ?: "Account creation failed.",
                    )
                }
        }
    }

    /**
     * The id token comes from the caller; on success the same bootstrap runs as for email sign-in.
     */
    fun signInWithGoogle(idToken: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(authLoading = true, authMessage = null)
            runCatching { accountRepository.signInWithGoogleIdToken(idToken) }
                .onSuccess { user ->
                    _state.value = _state.value.copy(currentUser = user, authLoading = false, authMessage = null)
                    bootstrapUserData()
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        authLoading = false,
                        authMessage = error.localizedMessage ?: "Google sign in failed.",
                    )
                }
        }
    }

    /**
     * Also clears authLoading, so a message from the caller ends any running sign-in spinner.
     */
    fun showAuthMessage(message: String) {
        _state.value = _state.value.copy(authLoading = false, authMessage = message)
    }

    /**
     * State is cleared right away rather than waiting for the auth listener, then the visible
     * section reloads for a signed-out user.
     */
    fun signOut() {
        accountRepository.signOut()
        _state.value = _state.value.copy(
            currentUser = null,
            authLoading = false,
            authMessage = null,
        )
        refreshCurrentSection()
    }

    fun dismissAuthMessage() {
        _state.value = _state.value.copy(authMessage = null)
    }

    /**
     * Unforced addon refresh, then sync is restarted for the current uid or null, and progress
     * snapshots are re-registered when signed in.
     */
    fun refreshAccountData() {
        refreshAddons()
        librarySync.start(accountRepository.currentUser()?.uid)
        if (accountRepository.currentUser() != null) {
            bootstrapUserData()
        }
    }

    /**
     * When HistorySyncFailure.describe returns null, nothing is logged or shown.
     */
    internal fun historySyncFailed(error: Throwable, operation: String = "upload") {
        val message = HistorySyncFailure.describe(error, operation) ?: return
        Log.w("PhantomSync", "TV history $operation failed", error)
        _state.value = _state.value.copy(historySyncError = message)
    }

    /**
     * The uid is captured when the listener is registered; each snapshot is applied in its own
     * coroutine for that uid, and with no signed-in user nothing is applied.
     */
    private fun bootstrapUserData() {
        val userId = accountRepository.currentUser()?.uid
        progressListener?.remove()
        progressListener = accountRepository.observeProgressSnapshots(
            onProgress = { cloudProgress, serverConfirmed ->
                viewModelScope.launch {
                    userId?.let { applyUserDataSync(it, cloudProgress, serverConfirmed) }
                }
            },
            onError = { error -> historySyncFailed(error, operation = "download") },
        )
    }

    /**
     * Starts a cloud refresh and forces an addon reload even if nothing locally changed.
     */
    fun syncAddons() {
        librarySync.refresh()
        refreshAddons(force = true)
    }

    fun refreshAddons(force: Boolean = false) {
        val userId = accountRepository.currentUser()?.uid
        // The uid goes in as text, so a signed-out user gives "null:" followed by the stored
        // configurations.
        val snapshot = "${userId}:${library.addonConfigurations()}"
        if (!force && snapshot == addonSnapshot) {
            return
        }
        addonSnapshot = snapshot
        addonJob?.cancel()
        // The repository is cleared and catalogs are emptied before reloading, so stale catalog
        // rows do not stay on screen.
        addonRepository.clear()
        _state.value = _state.value.copy(
            addons = TorrentPreferences.addons(getApplication()),
            addonCatalogs = emptyList(),
        )
        addonJob = viewModelScope.launch {
            val addons = addonRepository.installed()
            val homeRows = addonRepository.homeCatalogs(addons)
            _state.value = _state.value.copy(
                addons = addons,
                addonCatalogs = homeRows,
            )
        }
    }

    fun installAddon(url: String) {
        // The busy flag blocks a second install until this one ends.
        if (_state.value.addonBusy) return
        val userId = accountRepository.currentUser()?.uid

        _state.value = _state.value.copy(addonMessage = null, addonBusy = true)

        viewModelScope.launch {
            try {
                val addon = addonRepository.validate(url)

                // Drop the result if the signed-in user changed while the addon was validated.
                if (userId != accountRepository.currentUser()?.uid) {
                    return@launch
                }

                val installed = TorrentPreferences.addons(getApplication())
                // An addon with the same id is replaced and the new one is appended at the end.
                val updatedAddons = (installed.filter { it.id != addon.id } + addon)

                val configurations = updatedAddons.map {
                    JSONObject(addonRepository.configuration(it))
                }

                // The local copy stores full configurations; the synced change below is built
                // without the manifest.
                library.saveAddonConfigurations(JSONArray(configurations).toString())
                // Only the synced copy is built with includeManifest = false.
                librarySync.addonChanged(
                    id = addon.id,
                    configuration = addonRepository.configuration(addon, includeManifest = false),
                    deleted = false
                )
                // Forced because the configurations just changed.
                refreshAddons(force = true)

                _state.value = _state.value.copy(
                    addonMessage = "${addon.name} installed."
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    addonMessage = error.localizedMessage ?: "Addon installation failed."
                )
            } finally {
                // Runs on success, failure and early return alike, so the busy flag never stays
                // set.
                _state.value = _state.value.copy(addonBusy = false)
            }
        }
    }

    /**
     * Runs synchronously; the remaining configurations are saved locally, then the removal is
     * synced as deleted = true.
     */
    fun removeAddon(addon: TorrentPreferences.Addon) {
        val installed = TorrentPreferences.addons(getApplication())
        val updatedAddons = installed.filter { it.id != addon.id }

        val configurations = updatedAddons.map {
            JSONObject(addonRepository.configuration(it))
        }

        library.saveAddonConfigurations(JSONArray(configurations).toString())
        librarySync.addonChanged(
            id = addon.id,
            configuration = addonRepository.configuration(addon, includeManifest = false),
            deleted = true
        )

        refreshAddons(force = true)
    }

    /**
     * Addon titles get episodes from their addon; others load from the main repository and are
     * then enriched by addons.
     */
    private suspend fun episodesFor(details: MediaDetailsUi, season: Int): List<EpisodeUi> {
        if (details.contentId.isNotBlank()) {
            return addonRepository.episodes(details, season)
        }

        return addonRepository.enrichEpisodes(
            details = details,
            season = season,
            base = repository.seasonEpisodes(details.id, season)
        )
    }

    private fun nativeSources(
        details: MediaDetailsUi,
        episode: EpisodeUi?
    ): List<SourceLink> {
        // Titles from an addon have no native sources.
        if (details.contentId.isNotBlank()) {
            return emptyList()
        }

        return repository.sourcesFor(details, episode)
    }

    private fun loadSources(
        details: MediaDetailsUi,
        episode: EpisodeUi?,
        autoPlayProviderId: String? = null
    ) {
        // Cancelled before the early return, so choosing a TV title with no episode still stops an
        // older source load.
        sourcesJob?.cancel()

        if (details.mediaType == MediaType.Tv && episode == null) {
            return
        }

        // Native sources show immediately while addon sources load.
        _state.value = _state.value.copy(
            sourcesLoading = true,
            sources = nativeSources(details, episode)
        )

        sourcesJob = viewModelScope.launch {
            val sources = try {
                addonRepository.sources(details, episode)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A failing addon lookup leaves only the native sources instead of showing an
                // error.
                emptyList()
            }

            // Results are dropped if another title or episode was chosen meanwhile; this matches
            // on playbackEpisode's id, so callers set playbackEpisode before calling.
            if (
                _state.value.details?.contentKey != details.contentKey ||
                _state.value.details?.mediaType != details.mediaType ||
                _state.value.playbackEpisode?.id != episode?.id
            ) {
                return@launch
            }

            _state.value = _state.value.copy(
                sourcesLoading = false,
                sources = nativeSources(details, episode) + sources
            )

            if (autoPlayProviderId != null) {
                // Auto-play looks for the first non-external source from the same addon as before;
                // if none matches, indexOfFirst gives -1, which is coerced to 0, so the first
                // source plays.
                val index = _state.value.sources.indexOfFirst {
                    !it.external && it.addonId == autoPlayProviderId
                }

                startPlayback(index.coerceAtLeast(0))
            }
        }
    }

    fun playNextEpisode() {
        // Only runs when the auto-next preference is on and an episode is playing.
        if (!PlaybackPreferences.autoNext(getApplication())) return
        val details = _state.value.playbackDetails ?: return
        val current = _state.value.playbackEpisode ?: return
        viewModelScope.launch {
            // Example: at S1E10, the last episode of season 1, with seasons 1 and 2 listed, no
            // later episode exists in season 1, so the first episode of season 2 plays; the next
            // season is the first in list order with a higher number.
            val sameSeason = episodesFor(details, current.seasonNumber)
            // Falls back to the first episode of the next listed season when the current season has no later episode
            val next = sameSeason.firstOrNull { it.episodeNumber > current.episodeNumber }
                ?: details.seasons.firstOrNull { it.seasonNumber > current.seasonNumber }
                    ?.let { nextSeason -> episodesFor(details, nextSeason.seasonNumber).firstOrNull() }
            if (next != null) {
                // After startPlayback's rotation the first playback source is the one in use, so
                // its addon is preferred for the next episode.
                val provider = _state.value.playbackSources.firstOrNull()?.addonId.orEmpty()
                // closePlayer returns to the details page; playbackEpisode is set to the next
                // episode before loadSources, whose guard compares episode ids.
                closePlayer(); _state.value = _state.value.copy(playbackEpisode = next, playbackSources = emptyList())
                loadSources(details, next, provider)
            }
        }
    }
}

/**
 * Sealed, so a when over a TvPlayable only needs the Direct and Web cases.
 */
sealed interface TvPlayable {
    val title: String
    val url: String

    /**
     * Data classes, so two playables are equal when both title and url match.
     */
    data class Direct(override val title: String, override val url: String) : TvPlayable
    data class Web(override val title: String, override val url: String) : TvPlayable
}
