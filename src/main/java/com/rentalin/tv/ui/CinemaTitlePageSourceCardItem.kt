/*
 * Draws the source card at one lazy-list position, looking the position up in items to get an
 * index into state.sources.
 */
package com.rentalin.tv.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CinemaTitlePageSourceCardItem(
    private val items: List<Int>,
    private val state: RentaLinTvState,
    private val context: Context,
    private val onSelect: (Int) -> Unit,
    private val message: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val index = items[i]
        val source = state.sources[index]
        // The looked-up index, not the list position, goes to the click handler together with the
        // source.
        SourceCard(
            source,
            null,
            CinemaTitlePageSourceClick(source, context, onSelect, index, message)
        )
    }
}
