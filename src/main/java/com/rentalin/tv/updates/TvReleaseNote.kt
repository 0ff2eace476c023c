/*
 * Immutable record of one release's version code, name, date and notes text.
 */
package com.rentalin.tv.updates

data class TvReleaseNote(
    val versionCode: Int,
    val versionName: String,
    val date: String,
    val notes: String,
)
