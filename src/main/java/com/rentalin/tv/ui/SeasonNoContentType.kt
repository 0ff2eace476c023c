/*
 * A content-type function that returns null for every item, so all season rows share one type.
 */
package com.rentalin.tv.ui

object SeasonNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
