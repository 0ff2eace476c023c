/*
 * Adapts a per-season content-type function to the index-based form that lazy items() takes,
 * looking up the season at each index.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.SeasonUi

class SeasonItemContentType(
    private val contentType: (SeasonUi) -> Any?,
    private val items: List<SeasonUi>
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
