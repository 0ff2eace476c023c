/*
 * Uploads one progress entry and discards any failure without reporting it.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.PlaybackProgressUi

internal suspend fun RentaLinTvViewModel.syncProgressItem(progress: PlaybackProgressUi) {
    runCatching { accountRepository.syncProgress(progress) }
}
