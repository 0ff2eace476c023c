/*
 * Callback that stores the chosen source link in the shared subtitleSource state, replacing
 * whatever value it held before.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.SourceLink

internal class SubtitleSourceMenuSelectedAction(
    private val subtitleSource: MutableState<SourceLink?>
) : (SourceLink) -> Unit {
    override fun invoke(link: SourceLink) {
        subtitleSource.value = link
    }
}
