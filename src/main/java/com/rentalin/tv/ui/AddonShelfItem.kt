/*
 * Renders the shelf entry at a given index as a PosterCard. The click action is remembered, keyed
 * on onOpen and the item, so a new AddonShelfOpenAction is built only when one of them changes.
 * Otherwise the same action is reused across recompositions. An index outside items throws.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rentalin.tv.data.MediaItemUi

class AddonShelfItem(
    private val items: List<MediaItemUi>,
    private val onOpen: (MediaItemUi) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item =
            items[index]
        val openAction =
            remember(
                onOpen,
                item,
            ) {
                AddonShelfOpenAction(
                    onOpen = onOpen,
                    item = item,
                )
            }
        PosterCard(
            item = item,
            onClick =
                openAction,
        )
    }
}
