package com.rentalin.tv.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.rentalin.tv.data.AddonCatalog

/**
 * Builds the filter row. Every item has a fixed key, so the lazy row keeps each filter's identity
 * and focus when filters appear or vanish.
 */
private class DiscoverFilterRow(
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
    override fun invoke(`$this$LazyRow`: LazyListScope) {
        // Type and catalog selectors are always the first two items, whatever catalog is chosen.
        `$this$LazyRow`.item("type", null, composableLambdaInstance(1318565775, true, DiscoverTypeFilter(query, firstFilter, chooseType)))
        `$this$LazyRow`.item("catalog", null, composableLambdaInstance(-293851976, true, DiscoverCatalogFilter(data, catalog, query, chooseCatalog)))
        // Genre, year and sort only apply to the built-in popular listing.
        if (catalog == null && query.catalog == "popular") {
            `$this$LazyRow`.item("genre", null, composableLambdaInstance(-616881900, true, DiscoverGenreFilter(data, query, change)))
            `$this$LazyRow`.item("year", null, composableLambdaInstance(1282537213, true, DiscoverYearFilter(query, change)))
            // The sort choices are a fixed list of three. Picking one goes through
            // DiscoverSortSelect with the current query.
            `$this$LazyRow`.item("sort", null, composableLambdaInstance(1807343324, true) { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
                var `$dirty` = `$changed`
                // The body runs again unless the composer is skipping and the change bits show
                // nothing new. Otherwise the whole group is skipped.
                if (`$changed` and 81 xor 16 != 0 || !`$composer`.skipping) {
                    // Trace start and end are paired and only emitted while a trace is running.
                    if (isTraceInProgress()) traceEventStart(1807343324, `$dirty`, -1, "com.rentalin.tv.ui.DiscoverContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DiscoverPage.kt:85)")
                    DiscoverSelector(
                        label = "Sort",
                        selected = query.sort,
                        options = listOf("Popularity", "Newest", "Top rated"),
                        selectAction = DiscoverSortSelect(change, query),
                        composer = `$composer`,
                        `$changed` = 390,
                    )
                    if (isTraceInProgress()) traceEventEnd()
                } else {
                    `$composer`.skipToGroupEnd()
                }
            })
        }
        // Extra filters come only from an add-on catalog, so a null catalog adds none. The
        // "extra:" prefix keeps a filter named "type" or "reset" from clashing with a fixed key,
        // since the lazy list rejects duplicate keys.
        catalog?.let { discoverFilters(it) }?.forEach { filter ->
            `$this$LazyRow`.item("extra:${filter.key}", null, composableLambdaInstance(-1243878448, true) { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
                var `$dirty` = `$changed`
                if (`$changed` and 81 xor 16 != 0 || !`$composer`.skipping) {
                    if (isTraceInProgress()) traceEventStart(-1243878448, `$dirty`, -1, "com.rentalin.tv.ui.DiscoverContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DiscoverPage.kt:88)")
                    // A missing or blank value shows "Choose…" for a required filter and "Any"
                    // otherwise. Required filters get no "Any" option. An empty option list
                    // disables the selector. Choosing "Any" or a blank value removes the key, so
                    // an absent key means unfiltered. For example, {genre=Action} becomes {}.
                    DiscoverSelector(
                        label = filter.key.replaceFirstChar { it.uppercase() },
                        selected = query.extras[filter.key].orEmpty().ifBlank { if (filter.required) "Choose…" else "Any" },
                        options = (if (filter.required) emptyList() else listOf("Any")) + filter.options,
                        disabled = filter.options.isEmpty(),
                        selectAction = { value ->
                            val updated = query.extras.toMutableMap()
                            if (value == "Any" || value.isBlank()) updated.remove(filter.key) else updated[filter.key] = value
                            change(query.copy(extras = updated))
                        },
                        composer = `$composer`,
                        `$changed` = 512,
                    )
                    if (isTraceInProgress()) traceEventEnd()
                } else {
                    `$composer`.skipToGroupEnd()
                }
            })
        }
        // Reset is always the last item. It is 52dp tall when compact and 58dp otherwise.
        `$this$LazyRow`.item("reset", null, composableLambdaInstance(-301232297, true) { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
            var `$dirty` = `$changed`
            if (`$changed` and 81 xor 16 != 0 || !`$composer`.skipping) {
                if (isTraceInProgress()) traceEventStart(-301232297, `$dirty`, -1, "com.rentalin.tv.ui.DiscoverContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DiscoverPage.kt:93)")
                CinemaAction("Reset filters", reset, modifier = Modifier.height(if (compact) 52.dp else 58.dp), composer = `$composer`, `$changed` = 6)
                if (isTraceInProgress()) traceEventEnd()
            } else {
                `$composer`.skipToGroupEnd()
            }
        })
    }

}
