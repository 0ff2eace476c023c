/*
 * Builds the item list for a lazy home screen: a featured hero, placeholder rows while loading,
 * one section per media row, then addon catalog shelves. The factory at the bottom packs its
 * arguments into a function object whose invoke emits these items into a LazyListScope in that
 * fixed order. Hero index, hero focus and list state are the caller's own objects, handed
 * unchanged to the hero section. The content and first-poster focus requesters go to both the hero
 * and every row section.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaRow
import com.rentalin.tv.data.TvAddonRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Only heroIndex, heroFocused and listState are mutable here; the lists, flags and message are
 * read as given when invoke runs, so new data needs a fresh instance from the factory.
 */
private class CinemaHomeRowsContent(
    private val heroHeight: Dp,
    private val contentFocusRequester: FocusRequester,
    private val preview: MediaItemUi?,
    private val featured: List<MediaItemUi>,
    private val heroIndex: MutableIntState,
    private val rows: List<MediaRow>,
    private val loading: Boolean,
    private val emptyMessage: String?,
    private val addonRepository: TvAddonRepository,
    private val addonCatalogs: List<AddonCatalog>,
    private val heroFocused: MutableState<Boolean>,
    private val compact: Boolean,
    private val listState: LazyListState,
    private val firstPosterFocusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val onOpenDetails: (MediaItemUi) -> Unit,
    private val onBrowseAddon: (AddonCatalog) -> Unit,
    private val onContentFocus: () -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Items are emitted as hero, loading placeholders, rows, then addon shelves, and that order is
     * their order on screen.
     */
    override fun invoke(listScope: LazyListScope) {
                    // The hero is emitted when something is featured, and also whenever there are
                    // no rows, so an empty or still-loading screen keeps a top item. With rows
                    // present but nothing featured, the list starts directly at the first row.
                    if (featured.isNotEmpty() || rows.isEmpty()) {
                        listScope.item(key = "featured") {
                            FeaturedHeroSection(
                                height = heroHeight,
                                contentFocusRequester = contentFocusRequester,
                                preview = preview,
                                featured = featured,
                                heroIndex = heroIndex,
                                loading = loading,
                                emptyMessage = emptyMessage,
                                heroFocused = heroFocused,
                                compact = compact,
                                rows = rows,
                                listState = listState,
                                firstPosterFocusRequester = firstPosterFocusRequester,
                                scope = scope,
                                onOpenDetails = onOpenDetails,
                                onContentFocus = onContentFocus,
                            )
                        }
                    }
                    // Exactly two placeholder rows appear, only while loading with no rows yet.
                    // Once any row arrives they drop out, even if loading is still true.
                    if (loading && rows.isEmpty()) listScope.items(2) { LoadingRow() }
                    // Keys join the title and the index, so two rows titled "Trending" at
                    // positions 0 and 3 get "Trending0" and "Trending3". Keys must stay distinct
                    // across the whole lazy list, alongside "featured" and the catalog ids below.
                    listScope.items(rows.size, key = { rows[it].title + it }) { index ->
                        val row = rows[index]
                        // Each row section receives its list index plus the same shared focus
                        // requesters and callbacks the hero uses.
                        RowSection(
                            row = row,
                            rowIndex = index,
                            firstPosterFocusRequester = firstPosterFocusRequester,
                            contentFocusRequester = contentFocusRequester,
                            onOpenDetails = onOpenDetails,
                            onContentFocus = onContentFocus,
                            compact = compact,
                        )
                    }
                    // Addon shelves are withheld for the whole loading period, even when rows are
                    // already shown. Each shelf is keyed by catalogId and is given the repository
                    // rather than ready items. Opening an item goes through the same onOpenDetails
                    // as the rows.
                    listScope.items(
                        items = if (loading) emptyList() else addonCatalogs,
                        key = { it.catalogId },
                    ) { catalog ->
                        AddonShelf(
                            catalog = catalog,
                            repository = addonRepository,
                            onOpen = onOpenDetails,
                            onBrowse = onBrowseAddon,
                        )
                    }
    }
}

/**
 * The home list's content. Hero index and focus are the caller's state objects, so the hero's
 * key handling and focus tracking write straight into the state that drives the rotation.
 */
internal fun cinemaHomeRowsContent(
    featured: List<MediaItemUi>,
    rows: List<MediaRow>,
    loading: Boolean,
    addonCatalogs: List<AddonCatalog>,
    heroHeight: Dp,
    contentFocusRequester: FocusRequester,
    heroItem: MediaItemUi?,
    onOpenDetails: (MediaItemUi) -> Unit,
    compact: Boolean,
    firstPosterFocusRequester: FocusRequester,
    onContentFocus: () -> Unit,
    scope: CoroutineScope,
    heroFocused: MutableState<Boolean>,
    listState: LazyListState,
    heroIndex: MutableIntState,
    emptyMessage: String?,
    addonRepository: TvAddonRepository,
    onBrowseAddon: (AddonCatalog) -> Unit,
): LazyListScope.() -> Unit =
    CinemaHomeRowsContent(
        heroHeight = heroHeight,
        contentFocusRequester = contentFocusRequester,
        preview = heroItem,
        featured = featured,
        heroIndex = heroIndex,
        rows = rows,
        loading = loading,
        emptyMessage = emptyMessage,
        addonRepository = addonRepository,
        addonCatalogs = addonCatalogs,
        heroFocused = heroFocused,
        compact = compact,
        listState = listState,
        firstPosterFocusRequester = firstPosterFocusRequester,
        scope = scope,
        onOpenDetails = onOpenDetails,
        onBrowseAddon = onBrowseAddon,
        onContentFocus = onContentFocus,
    )
