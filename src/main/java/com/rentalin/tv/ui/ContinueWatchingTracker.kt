/*
 * Refreshes the continue-watching rows after a 200 ms pause, then writes them back only if the
 * live state still matches the snapshot they were built from.
 */
package com.rentalin.tv.ui

import kotlinx.coroutines.delay

internal class ContinueWatchingTracker(
    private val model: RentaLinTvViewModel
) {
        suspend operator fun invoke() {
        delay(200)
        val snapshot = model._state.value
        val preferenceKey = snapshot.currentUser?.uid
        if (snapshot.details != null || snapshot.playbackSources.isNotEmpty()) {
            return
        }
        // Home rebuilds rows from the snapshot, Favorites reloads favorites without a cloud
        // refresh and stops, and any other section does nothing.
        val nextContinue = when (snapshot.section) {
            AppSection.Home -> model.withContinueWatching(snapshot.rows)
            AppSection.Favorites -> {
                model.loadFavorites(refreshCloud = false)
                return
            }
            else -> return
        }
        val current = model._state.value
        // Apply only if user, screen and rows are unchanged since the snapshot
        if (
            current.currentUser?.uid == preferenceKey &&
            current.section == AppSection.Home &&
            current.details == null &&
            current.playbackSources.isEmpty() &&
            current.rows === snapshot.rows
        ) {
            // Rows are compared by reference, so if any newer list was written meanwhile, it wins
            // over this result.
            model._state.value = current.copy(rows = nextContinue)
        }
    }
}
