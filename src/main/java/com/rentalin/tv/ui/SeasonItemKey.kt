/*
 * Adapts a per-season key function to the index-based key lookup that lazy items() expects; keys
 * must stay unique.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.SeasonUi

class SeasonItemKey(
    private val key: (SeasonUi) -> Any,
    private val items: List<SeasonUi>
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
