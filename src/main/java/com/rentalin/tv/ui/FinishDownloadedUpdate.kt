/*
 * Hands a finished download, by id, to TvUpdateManager to complete the update with the application
 * context.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.updates.TvUpdateManager

internal class FinishDownloadedUpdate(
    private val model: RentaLinTvViewModel,
    private val downloadId: Long
) {
    suspend operator fun invoke() {
        TvUpdateManager.finishDownloadedUpdate(model.getApplication(), downloadId)
    }
}
