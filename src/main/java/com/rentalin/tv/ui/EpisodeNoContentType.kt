/*
 * A content-type function that returns null for every item, so all episode rows share one type.
 */
package com.rentalin.tv.ui

object EpisodeNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
