package com.rentalin.tv.ui

/** Default content type for grid items: none. */
class GenresRowsItemsType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all grid items in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
