/*
 * Snapshot of a DownloadManager download, with percentage and success or failure checks.
 */
package com.rentalin.tv.updates

import android.app.DownloadManager

data class TvDownloadProgress(
    val status: Int,
    val downloadedBytes: Long,
    val totalBytes: Long,
) {
    /**
     * Truncates: 999 of 1000 bytes gives 99; a non-positive total gives 0.
     */
    val percent: Int
        get() = if (totalBytes > 0) {
            ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
        } else {
            0
        }

    fun isComplete(): Boolean =
        status == DownloadManager.STATUS_SUCCESSFUL

    fun isFailed(): Boolean =
        status == DownloadManager.STATUS_FAILED
}
