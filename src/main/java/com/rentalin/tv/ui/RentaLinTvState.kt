/*
 * Holds one immutable snapshot of everything the TV interface shows. It covers the current
 * section, add-ons and their catalogs, browse rows and genres, the selected title with its sources
 * and episodes, playback parameters, search, app updates, the signed-in user, and several error
 * and message strings. Related values sit side by side as separate fields: a result list, its busy
 * flag, and its error text.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.EpisodeUi
import com.rentalin.tv.data.GenreUi
import com.rentalin.tv.data.MediaDetailsUi
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaRow
import com.rentalin.tv.data.PlaybackProgressUi
import com.rentalin.tv.data.SourceLink
import com.rentalin.tv.data.TvUserUi
import com.rentalin.tv.torrent.TorrentPreferences
import com.rentalin.tv.updates.TvDownloadProgress
import com.rentalin.tv.updates.TvUpdateInfo

/**
 * Every property has a default, so the no-argument constructor yields the starting state. That
 * state has empty lists, null selections and messages, false flags, and a playback start of 0 ms.
 * The one exception is loading, which defaults to true. Being a data class, it offers copy() for
 * deriving a new snapshot with some fields changed.
 */
data class RentaLinTvState(
    val section: AppSection = AppSection.Home,
    val addons: List<TorrentPreferences.Addon> = emptyList(),
    val addonCatalogs: List<AddonCatalog> = emptyList(),
    val addonMessage: String? = null,
    val addonSyncError: String? = null,
    val addonBusy: Boolean = false,
    val sourcesLoading: Boolean = false,
    val sourcePickerOpen: Boolean = false,
    val rows: List<MediaRow> = emptyList(),
    val genres: List<GenreUi> = emptyList(),
    val selectedGenre: GenreUi? = null,
    val genreItems: List<MediaItemUi> = emptyList(),
    val selectedItem: MediaItemUi? = null,
    val details: MediaDetailsUi? = null,
    val sources: List<SourceLink> = emptyList(),
    val preferredSourceAddonId: String? = null,
    val playbackSources: List<SourceLink> = emptyList(),
    val playbackDetails: MediaDetailsUi? = null,
    val playbackEpisode: EpisodeUi? = null,
    val playbackStartPositionMs: Long = 0L,
    val selectedSeasonNumber: Int? = null,
    val episodes: List<EpisodeUi> = emptyList(),
    val episodesLoading: Boolean = false,
    val episodesError: String? = null,
    val seasonPickerOpen: Boolean = false,
    val favorite: Boolean = false,
    val progress: PlaybackProgressUi? = null,
    val searchOpen: Boolean = false,
    val searchQuery: String = "",
    val searchResults: List<MediaItemUi> = emptyList(),
    val searchLoading: Boolean = false,
    val updateInfo: TvUpdateInfo? = null,
    val updateMessage: String? = null,
    val updateDownloadProgress: TvDownloadProgress? = null,
    val updateChecking: Boolean = false,
    val updateDownloading: Boolean = false,
    val currentUser: TvUserUi? = null,
    val authLoading: Boolean = false,
    val authMessage: String? = null,
    val loading: Boolean = true,
    val favoriteSyncError: String? = null,
    val historySyncError: String? = null,
    val error: String? = null
)
