/*
 * Consumes (last visible index, total count) pairs and may trigger a page load for a catalog
 * shelf. The busy, exhausted, error, offset and titles state it holds is passed unchanged to
 * addonShelfLoadMore, which reads and updates it.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.TvAddonRepository
import kotlinx.coroutines.flow.FlowCollector

internal class AddonShelfLoadMoreCollector(
    private val error: MutableState<String?>,
    private val repository: TvAddonRepository,
    private val catalog: AddonCatalog,
    private val paged: Boolean,
    private val busy: MutableState<Boolean>,
    private val exhausted: MutableState<Boolean>,
    private val offset: MutableIntState,
    private val titles: MutableState<List<MediaItemUi>>,
) : FlowCollector<Pair<Int, Int>> {
    // Loads the next page once the last visible item is within five of the end.
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, total) = value
        // With total 20 the threshold is 15, so lastVisible 15 triggers a load and 14 does not.
        // When total is 0 nothing loads, even though an empty row reports -1.
        if (total > 0 && lastVisible >= total - 5) {
            // Once an error is recorded, every later emission is ignored until error.value is set
            // back to null elsewhere.
            if (error.value == null) {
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
        }
    }
}
