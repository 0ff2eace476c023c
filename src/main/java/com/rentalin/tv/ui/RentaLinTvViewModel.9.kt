package com.rentalin.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentalin.tv.torrent.PlaybackPreferences
import kotlinx.coroutines.launch

class RentaLinTvViewModel(application: Application) : AndroidViewModel(application) {
    fun playNextEpisode() {
        if (!PlaybackPreferences.autoNext(getApplication())) return
        val details = _state.value.playbackDetails ?: return
        val current = _state.value.playbackEpisode ?: return
        viewModelScope.launch {
            val sameSeason = episodesFor(details, current.seasonNumber)
            // Falls back to the first episode of the next listed season when the current season has no later episode
            val next = sameSeason.firstOrNull { it.episodeNumber > current.episodeNumber }
                ?: details.seasons.firstOrNull { it.seasonNumber > current.seasonNumber }
                    ?.let { nextSeason -> episodesFor(details, nextSeason.seasonNumber).firstOrNull() }
            // With no later episode or season, the current player stays open and the state is left
            // unchanged.
            if (next != null) {
                // Read before the next line clears playbackSources, otherwise the provider would
                // always be lost; an empty id is passed when no sources are loaded.
                val provider = _state.value.playbackSources.firstOrNull()?.addonId.orEmpty()
                closePlayer(); _state.value = _state.value.copy(playbackEpisode = next, playbackSources = emptyList())
                loadSources(details, next, provider)
            }
        }
    }
}
