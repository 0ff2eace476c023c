/*
 * Maps Type labels to keys: Movies becomes movie, TV Shows becomes series, and anything else
 * becomes all.
 */
package com.rentalin.tv.ui

internal class MediaTypeChoice(
    private val chooseType: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(label: String) {
        chooseType(if (label == "Movies") "movie" else if (label == "TV Shows") "series" else "all")
    }
}
