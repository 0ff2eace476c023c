package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun AddonFilterRow(type: String, onType: (String) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keys are what onType receives, and labels are only for display. A chip shows as
        // selected only when type equals its key, so any other value leaves none selected.
        items(
            listOf(
                "all" to "All",
                "movie" to "Movies",
                "series" to "Series",
                "tv" to "TV channels",
                "anime" to "Anime",
                "other" to "Others",
            )
        ) { (key, label) ->
            CinemaAction(label, { onType(key) }, selected = type == key)
        }
    }
}
