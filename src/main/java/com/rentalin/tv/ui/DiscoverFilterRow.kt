package com.rentalin.tv.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.rentalin.tv.data.AddonCatalog

/**
 * Builds the filter row. Every item has a fixed key, so the lazy row keeps each filter's identity
 * and focus when filters appear or vanish.
 */
internal class DiscoverFilterRow(
    private val catalog: AddonCatalog?,
    private val query: DiscoverQuery,
    private val firstFilter: FocusRequester,
    private val chooseType: (String) -> Unit,
    private val data: DiscoverState,
    private val chooseCatalog: (String) -> Unit,
    private val change: (DiscoverQuery) -> Unit,
    private val reset: () -> Unit,
    private val compact: Boolean,
) : (LazyListScope) -> Unit {
    override fun invoke(row: LazyListScope) {
        // Type and catalog selectors are always the first two items, whatever catalog is chosen.
        row.item("type") { TypeSelectorItem(query, firstFilter, chooseType)(this) }
        row.item("catalog") { CatalogSelectorItem(data, catalog, query, chooseCatalog)(this) }
        // Genre, year and sort only apply to the built-in popular listing.
        if (catalog == null && query.catalog == "popular") {
            row.item("genre") { GenreSelectorItem(data, query, change)(this) }
            row.item("year") { YearSelectorItem(query, change)(this) }
            // The sort choices are a fixed list of three. Picking one goes through
            // DiscoverSortSelect with the current query.
            row.item("sort") {
                DiscoverSelector(
                    label = "Sort",
                    value = query.sort,
                    options = listOf("Popularity", "Newest", "Top rated"),
                    select = DiscoverSortSelect(change, query),
                )
            }
        }
        // Extra filters come only from an add-on catalog, so a null catalog adds none. The
        // "extra:" prefix keeps a filter named "type" or "reset" from clashing with a fixed key,
        // since the lazy list rejects duplicate keys.
        catalog?.discoverFilters()?.forEach { filter ->
            row.item("extra:${filter.key}") {
                // A missing or blank value shows "Choose…" for a required filter and "Any"
                // otherwise. Required filters get no "Any" option. An extra that lists no options
                // takes free text instead. Choosing "Any" or a blank value removes the key, so
                // an absent key means unfiltered. For example, {genre=Action} becomes {}.
                DiscoverSelector(
                    label = filter.key.replaceFirstChar { it.uppercase() },
                    value = query.extras[filter.key].orEmpty().ifBlank { if (filter.required) "Choose…" else "Any" },
                    options = (if (filter.required) emptyList() else listOf("Any")) + filter.options,
                    freeText = filter.options.isEmpty(),
                    select = { value ->
                        val updated = query.extras.toMutableMap()
                        if (value == "Any" || value.isBlank()) updated.remove(filter.key) else updated[filter.key] = value
                        change(query.copy(extras = updated))
                    },
                )
            }
        }
        // Reset is always the last item. It is 52dp tall when compact and 58dp otherwise.
        row.item("reset") {
            CinemaAction("Reset filters", reset, modifier = Modifier.height(if (compact) 52.dp else 58.dp))
        }
    }

}
