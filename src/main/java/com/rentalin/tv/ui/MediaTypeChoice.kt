package com.rentalin.tv.ui

internal class MediaTypeChoice(
    private val chooseType: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        // Maps display labels to type keys; any other label means all.
        chooseType(if (p1 == "Movies") "movie" else if (p1 == "TV Shows") "series" else "all")
    }
}
