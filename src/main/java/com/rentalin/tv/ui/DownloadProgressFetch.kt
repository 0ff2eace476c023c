/*
 * Reads the progress of one download by its id through TvUpdateManager, with the view model's
 * application as context.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.updates.TvDownloadProgress
import com.rentalin.tv.updates.TvUpdateManager

internal class DownloadProgressFetch(
    private val model: RentaLinTvViewModel,
    private val downloadId: Long
) {
    suspend operator fun invoke(): TvDownloadProgress {
        return TvUpdateManager.getDownloadProgress(model.getApplication(), downloadId)
    }
}
