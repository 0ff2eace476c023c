/*
 * Scrolls the given ScrollState up by 120 pixels, suspending until the scroll completes.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

internal suspend fun scrollNotesUp(notesScroll: ScrollState) {
    notesScroll.scrollBy(-120f)
}
