/*
 * Renders the Genre selector in a lazy list item, listing the genres for the query's type and
 * passing picks through GenreChoice, which writes them back into the query.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentalin.tv.data.MediaType

internal class GenreSelectorItem(
    private val data: DiscoverState,
    private val q: DiscoverQuery,
    private val change: (DiscoverQuery) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // When the type is all, a genre name used for both movies and series appears only
            // once, and the list is sorted alphabetically.
            val genres = data.genres
                .filter { q.type == "all" || (it.mediaType == MediaType.Movie) == (q.type == "movie") }
                .map { it.name }.distinct().sorted()
        DiscoverSelector(
            label = "Genre",
            value = q.genre.ifBlank { "All genres" },
            options = listOf("All genres") + genres,
            select = GenreChoice(change, q),
        )
        }
    }
}
