/*
 * Adapts a per-episode content-type function to the index-based form that lazy items() takes,
 * looking up the episode at each index.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.EpisodeUi

class EpisodeItemContentType(
    private val contentType: (EpisodeUi) -> Any?,
    private val items: List<EpisodeUi>
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
