/*
 * Adapts a per-addon span function to the grid's span callback of scope and index.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.rentalin.tv.torrent.TorrentPreferences

import kotlin.jvm.functions.Function2

class AddonGridSpanSelector(
    private val span: (LazyGridItemSpanScope, TorrentPreferences.Addon) -> GridItemSpan,
    private val items: List<TorrentPreferences.Addon>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The scope passes through unchanged; only the index is swapped for its addon.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ) = span(scope, items[index])
}
