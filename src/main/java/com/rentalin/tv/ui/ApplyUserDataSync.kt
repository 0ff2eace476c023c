/*
 * Applies cloud playback progress for one user to the local library and the on-screen state, then
 * uploads the merged progress when the server confirmed the sync. The user id is checked again
 * after each suspension and before writing state, so a sign-out or account switch midway stops the
 * work. Screen rows and progress are rebuilt from the merged library.
 */
package com.rentalin.tv.ui

import androidx.lifecycle.viewModelScope
import com.rentalin.tv.data.MediaRow
import com.rentalin.tv.data.PlaybackProgressUi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun RentaLinTvViewModel.applyUserDataSync(syncUser: String, cloudProgress: List<PlaybackProgressUi>, serverConfirmed: Boolean) {
    if (accountRepository.currentUser()?.uid != syncUser) return
    // Normalization gets at most 3 seconds; on timeout the raw cloud entries are merged unchanged.
    val reconciledCloud = withTimeoutOrNull(3_000) { normalizeCloudProgress(cloudProgress) } ?: cloudProgress
    // Checked again because the signed-in user may have changed while normalization was suspended.
    if (accountRepository.currentUser()?.uid != syncUser) return
    val progressToSync = library.mergeProgress(reconciledCloud)
    // Cloud entries without an id whose content now resolves to a real id are synced again.
    if (serverConfirmed) cloudProgress
        .filter { cloud -> reconciledCloud.any { it.item.id > 0 && it.item.contentId == cloud.item.contentId } && cloud.item.id <= 0 }
        .forEach { repaired -> viewModelScope.launch { syncProgressItem(repaired) } }
    // This snapshot is later compared with the live state to tell whether the screen changed
    // during the rebuild.
    val before = _state.value
    val details = before.playbackDetails ?: before.details
    val rows = when (before.section) {
        // An empty library list gives no row at all rather than an empty row.
        AppSection.Continue -> library.continueItems().takeIf { it.isNotEmpty() }?.let { listOf(MediaRow("Continue Watching", it)) }.orEmpty()
        AppSection.Home -> withContinueWatching(before.rows.filterNot { it.title == "Continue Watching" })
        AppSection.History -> library.historyItems().takeIf { it.isNotEmpty() }?.let { listOf(MediaRow("Watch History", it)) }.orEmpty()
        else -> before.rows
    }
    val current = _state.value
    if (current.currentUser?.uid != syncUser) return
    _state.value = current.copy(
        // Rows built above are dropped if the screen changed meanwhile.
        rows = if (current.section != before.section || current.rows !== before.rows) current.rows else rows,
        progress = if (details != null && current.details == before.details && current.playbackDetails == before.playbackDetails) {
            library.progressFor(details, current.playbackEpisode)
        } else {
            current.progress
        },
        historySyncError = if (serverConfirmed) null else current.historySyncError,
    )
    // Each merged entry uploads in its own coroutine, and its failures are reported only for this
    // user.
    if (serverConfirmed) progressToSync.forEach { progress ->
        if (accountRepository.currentUser()?.uid != syncUser) return
        viewModelScope.launch { syncProgressItemWithReport(progress, syncUser) }
    }
}
