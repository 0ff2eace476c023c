/*
 * Draws one lazy-list cell as a poster card for the item at the given index, and skips the work
 * when neither the scope nor the index has changed. Focusing the card stores its item in the
 * shared focusedTitle state, and clicking the card passes the item to onOpen.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import com.rentalin.tv.data.MediaItemUi

class ItemCell(
    private val items: List<Any?>,
    private val compact: Boolean,
    private val focusedTitle: MutableState<MediaItemUi?>,
    private val onOpen: (MediaItemUi) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // The lowest flag bits say whether the scope changed: 4 means changed and 2 means
        // unchanged. The next line sets the same flags for the index, shifted to 32 and 16.
        if (`$changed` and 6 == 0) `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) 4 else 2
        if (`$changed` and 48 == 0) `$dirty` = `$dirty` or if (`$composer`.changed(index)) 32 else 16
        // The body reruns unless the masked flags equal 146, meaning both arguments are marked
        // unchanged, and the composer also allows skipping.
        if (`$dirty` and 147 xor 146 != 0 || !`$composer`.skipping) {
            if (isTraceInProgress()) traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            // Every element of items must be a MediaItemUi, or this cast throws.
            val item = items[index] as MediaItemUi
            `$composer`.startReplaceGroup(1721823463)
            val posterHeight = if (compact) 104.dp else 148.dp
            `$composer`.startReplaceGroup(-221551290)
            var it = `$composer`.changed(focusedTitle) or `$composer`.changed(item)
            var `value$iv` = `$composer`.rememberedValue()
            // The lambda is rebuilt only on first composition or when focusedTitle or the item
            // changes, so PosterCard otherwise keeps receiving the same instance.
            if (it || `value$iv` === Composer.Companion.Empty) {
                `value$iv` = { focusedTitle.value = item }
                `$composer`.updateRememberedValue(`value$iv`)
            }
            `$composer`.endReplaceGroup()
            val onFocus = `value$iv` as Function0<Unit>
            `$composer`.startReplaceGroup(-221550401)
            // The click callback is cached the same way, keyed on onOpen and the item.
            it = `$composer`.changed(onOpen) or `$composer`.changed(item)
            `value$iv` = `$composer`.rememberedValue()
            if (it || `value$iv` === Composer.Companion.Empty) {
                `value$iv` = { onOpen.invoke(item) }
                `$composer`.updateRememberedValue(`value$iv`)
            }
            `$composer`.endReplaceGroup()
            val onOpenClick = `value$iv` as Function0<Unit>
            PosterCard(
                item = item,
                onFocus = onFocus,
                height = posterHeight,
                onClick = onOpenClick,
                composer = `$composer`,
                `$changed` = 0,
            )
            // Closes the outer replace group; every start must have a matching end before tracing
            // stops.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    }

}
