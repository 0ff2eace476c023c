/*
 * Holds one subtitle track's URL, language and display label as plain values.
 */
package com.rentalin.tv.data

data class SubtitleUi(
    val url: String,
    val language: String,
    val label: String,
)
