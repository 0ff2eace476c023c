package com.rentalin.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentalin.tv.data.SeasonUi

/**
 * Draws one season button. itemIndex must fall within items, or the lookup throws.
 */
class SeasonItemContent(
    private val items: List<SeasonUi>,
    private val state: RentaLinTvState,
    private val onSelectSeason: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val season = items[itemIndex]
        FocusButton(
            text = "${season.name}  ${season.episodeCount} episodes",
            onClick = SelectSeasonClick(onSelectSeason, season),
            modifier = if (season.seasonNumber == state.selectedSeasonNumber) {
                Modifier.border(BorderStroke(2.dp, Color.White), RoundedCornerShape(8.dp))
            } else {
                Modifier
            },
            true
        )
    }
}
