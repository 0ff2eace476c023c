/*
 * Scrolls the notes state down by a fixed 120 pixels and suspends until the scroll is done.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

internal suspend fun scrollNotesDown(notesScroll: ScrollState) {
    notesScroll.scrollBy(120f)
}
