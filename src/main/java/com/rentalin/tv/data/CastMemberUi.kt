/*
 * Holds a cast member for display; profileUrl is null without a profilePath.
 */
package com.rentalin.tv.data

data class CastMemberUi(
    val id: Int,
    val name: String,
    val character: String?,
    val profilePath: String?
) {
    val profileUrl: String? get() = profilePath?.let(TmdbImage::poster)
}
