/*
 * Callback that writes each selected source link into subtitleSource, doing the same assignment as
 * SubtitleSourceMenuSelectedAction.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.SourceLink

internal class SubtitleSourceSelectedAction(
    private val subtitleSource: MutableState<SourceLink?>
) : (SourceLink) -> Unit {
    override fun invoke(link: SourceLink) {
        subtitleSource.value = link
    }
}
