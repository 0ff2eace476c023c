/*
 * Adapts a per-episode key function to the index-based key lookup that lazy items() expects; keys
 * must stay unique in the list.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.EpisodeUi

class EpisodeItemKey(
    private val key: (EpisodeUi) -> Any,
    private val items: List<EpisodeUi>
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
