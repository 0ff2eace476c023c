/*
 * A discover screen snapshot with the query, genres, catalogs, merged items and paging; page
 * counts completed loads, and rawCount counts addon entries received for skip paging.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.GenreUi
import com.rentalin.tv.data.MediaItemUi

data class DiscoverState(
    val query: DiscoverQuery = DiscoverQuery(),
    val genres: List<GenreUi> = emptyList(),
    val catalogs: List<AddonCatalog> = emptyList(),
    val items: List<MediaItemUi> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val more: Boolean = false,
    val page: Int = 0,
    val rawCount: Int = 0
)
