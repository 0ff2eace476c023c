/*
 * Makes exactly one call to addonShelfLoadMore, passing every argument through unchanged and in
 * the same order. The shared state is read and updated there, not in this function.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.TvAddonRepository

internal suspend fun addonShelfLoadMoreLoop(
    repository: TvAddonRepository,
    catalog: AddonCatalog,
    paged: Boolean,
    busy: MutableState<Boolean>,
    exhausted: MutableState<Boolean>,
    error: MutableState<String?>,
    offset: MutableIntState,
    titles: MutableState<List<MediaItemUi>>,
) {
    addonShelfLoadMore(
        repository,
        catalog,
        paged,
        busy,
        exhausted,
        error,
        offset,
        titles,
    )
}
