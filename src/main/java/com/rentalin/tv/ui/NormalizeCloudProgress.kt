/*
 * Normalizes the local library against the app's library identity first, then returns the account
 * repository's normalized copy of the cloud entries.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.LibraryIdentity
import com.rentalin.tv.data.PlaybackProgressUi

internal suspend fun RentaLinTvViewModel.normalizeCloudProgress(cloudProgress: List<PlaybackProgressUi>): List<PlaybackProgressUi> {
    library.normalizeProgress(LibraryIdentity(getApplication()))
    return accountRepository.normalizeProgress(cloudProgress)
}
