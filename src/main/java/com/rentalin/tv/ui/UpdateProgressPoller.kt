/*
 * Follows an update download to its end by fetching progress on the IO dispatcher and publishing
 * each reading to the view model state. On completion it finishes the update, and on failure it
 * posts an error message.
 */
package com.rentalin.tv.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class UpdateProgressPoller(
    private val model: RentaLinTvViewModel,
    private val downloadId: Long
) {
    suspend operator fun invoke() {
        var progress = withContext(Dispatchers.IO) {
            DownloadProgressFetch(model, downloadId).invoke()
        }
        // Poll the download until it completes or fails
        while (true) {
            model._state.value = model._state.value.copy(updateDownloadProgress = progress)
            when {
                progress.isComplete() -> {
                    model._state.value = model._state.value.copy(
                        updateMessage = "Download complete. Opening installer...",
                        updateDownloading = false
                    )
                    // The message and the cleared updateDownloading flag are published before the
                    // finish call, so they show while it runs.
                    withContext(Dispatchers.IO) {
                        FinishDownloadedUpdate(model, downloadId).invoke()
                    }
                    return
                }

                progress.isFailed() -> {
                    model._state.value = model._state.value.copy(
                        updateMessage = "Download failed. Check your connection and try again.",
                        updateDownloading = false
                    )
                    return
                }
            }
            // When the download is neither complete nor failed, it waits 600 ms between reads,
            // with no attempt limit. The loop ends only on those outcomes or on cancellation.
            delay(600)
            progress = withContext(Dispatchers.IO) {
                DownloadProgressFetch(model, downloadId).invoke()
            }
        }
    }
}
