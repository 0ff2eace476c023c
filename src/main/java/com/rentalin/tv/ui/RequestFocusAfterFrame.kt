/*
 * Requests focus one frame later, after the target node has been composed and attached.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocusAfterFrame(focus: FocusRequester) {
    withFrameNanos {}
    focus.requestFocus()
}
