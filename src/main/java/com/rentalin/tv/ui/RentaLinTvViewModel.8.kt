package com.rentalin.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentalin.tv.data.EpisodeUi
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.MediaDetailsUi
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.PhantomRepository
import com.rentalin.tv.data.SourceLink
import com.rentalin.tv.data.TvAccountRepository
import com.rentalin.tv.data.TvAddonRepository
import com.rentalin.tv.data.TvLibrarySync
import com.rentalin.tv.data.getContentKey
import com.rentalin.tv.torrent.TorrentPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class RentaLinTvViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PhantomRepository()
    private val library = LocalLibraryStore(application)
    val addonRepository = TvAddonRepository()
    private val accountRepository = TvAccountRepository()
    private val librarySync = TvLibrarySync()
    private var sourcesJob: Job? = null

    fun installAddon(url: String) {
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
                // Filtering by id before appending makes a reinstall replace the old entry rather
                // than duplicate it.
                val updatedAddons = (installed.filter { it.id != addon.id } + addon)

                val configurations = updatedAddons.map {
                    JSONObject(addonRepository.configuration(it))
                }

                library.saveAddonConfigurations(JSONArray(configurations).toString())
                // Only the synced copy is built with includeSecrets = false.
                librarySync.addonChanged(
                    addonId = addon.id,
                    data = addonRepository.configuration(addon, includeSecrets = false),
                    deleted = false
                )
                refreshAddons(force = true)

                _state.value = _state.value.copy(
                    addonMessage = "${addon.name} installed."
                )
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation is not reported to the user as an install failure.
                throw cancelled
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    addonMessage = error.localizedMessage ?: "Addon installation failed."
                )
            } finally {
                // Runs on every exit, including the early return above, so addonBusy never stays
                // set.
                _state.value = _state.value.copy(addonBusy = false)
            }
        }
    }

    fun removeAddon(addon: TorrentPreferences.Addon) {
        val installed = TorrentPreferences.addons(getApplication())
        val updatedAddons = installed.filter { it.id != addon.id }

        val configurations = updatedAddons.map {
            JSONObject(addonRepository.configuration(it))
        }

        library.saveAddonConfigurations(JSONArray(configurations).toString())
        librarySync.addonChanged(
            addonId = addon.id,
            data = addonRepository.configuration(addon, includeSecrets = false),
            deleted = true
        )

        refreshAddons(force = true)
    }

    private suspend fun episodesFor(details: MediaDetailsUi, season: Int): List<EpisodeUi> {
        if (details.contentId.isNotBlank()) {
            return addonRepository.episodes(details, season)
        }

        return addonRepository.enrichEpisodes(
            details = details,
            seasonNumber = season,
            episodes = repository.seasonEpisodes(details.id, season)
        )
    }

    private fun nativeSources(
        details: MediaDetailsUi,
        episode: EpisodeUi?
    ): List<SourceLink> {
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
        // Cancel any earlier lookup first, even when this call returns early, so a stale job
        // cannot overwrite newer sources.
        sourcesJob?.cancel()

        // A TV title has nothing to play until an episode is chosen.
        if (details.mediaType == MediaType.Tv && episode == null) {
            return
        }

        // Native sources show at once; addon sources are appended when they arrive.
        _state.value = _state.value.copy(
            loadingSources = true,
            sources = nativeSources(details, episode)
        )

        sourcesJob = viewModelScope.launch {
            val sources = try {
                addonRepository.sources(details, episode)
            } catch (cancelled: CancellationException) {
                // Rethrown so a cancelled lookup is not turned into an empty source list.
                throw cancelled
            } catch (_: Exception) {
                emptyList()
            }

            // Addon sources can arrive after the user has moved on, so the result is dropped
            // unless the shown title, its media type and the playback episode still match the
            // request.
            if (
                _state.value.details?.getContentKey() != details.getContentKey() ||
                _state.value.details?.mediaType != details.mediaType ||
                _state.value.playbackEpisode?.id != episode?.id
            ) {
                return@launch
            }

            _state.value = _state.value.copy(
                loadingSources = false,
                sources = nativeSources(details, episode) + sources
            )

            if (autoPlayProviderId != null) {
                val index = _state.value.sources.indexOfFirst {
                    !it.external && it.addonId == autoPlayProviderId
                }

                // indexOfFirst gives -1 when no internal source comes from the requested addon;
                // coercing to 0 falls back to the first source in the list.
                startPlayback(index.coerceAtLeast(0))
            }
        }
    }
}
