/*
 * Starts the update's download through TvUpdateManager and returns its id, the key for later
 * progress and finish calls.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.updates.TvUpdateInfo
import com.rentalin.tv.updates.TvUpdateManager

internal class UpdateDownloadStarter(
    private val model: RentaLinTvViewModel,
    private val update: TvUpdateInfo
) {
    suspend operator fun invoke(): Long {
        return TvUpdateManager.startUpdateDownload(model.getApplication(), update)
    }
}
