/*
 * Renders the Catalog selector inside a lazy list item: catalogs are filtered to the query's type,
 * listed after Popular and Trending, and a pick goes through CatalogChoice to chooseCatalog.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentalin.tv.data.AddonCatalog

internal class CatalogSelectorItem(
    private val data: DiscoverState,
    private val catalog: AddonCatalog?,
    private val q: DiscoverQuery,
    private val chooseCatalog: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            val catalogs = data.catalogs.filter { q.type == "all" || it.type == q.type }
        // When the type is all, each label gets a suffix, e.g. a movie catalog named Best shows as
        // "Best · Movies", and any other type shows TV.
        val labels = listOf("Popular", "Trending") + catalogs.map { "${it.name}${if (q.type == "all") " · ${if (it.type == "movie") "Movies" else "TV"}" else ""}" }
        // A catalog missing from the filtered list shows its own name.
        val value = catalog?.let { if (it in catalogs) labels[catalogs.indexOf(it) + 2] else it.name } ?: if (q.catalog == "trending") "Trending" else "Popular"
        DiscoverSelector("Catalog", value, labels, select = CatalogChoice(labels, chooseCatalog, catalogs))
        }
    }
}
