/*
 * Derives string keys for media items and details from contentId and the numeric id.
 */
package com.rentalin.tv.data

val MediaItemUi.contentKey: String
    get() = contentId.ifBlank { id.toString() }

val MediaDetailsUi.contentKey: String
    get() = contentId.ifBlank { id.toString() }

/**
 * A non-positive id defers to contentKey, so id 0 with a blank contentId gives "0".
 */
val MediaItemUi.libraryKey: String
    get() = if (id > 0) id.toString() else contentKey

val MediaDetailsUi.libraryKey: String
    get() = if (id > 0) id.toString() else contentKey
