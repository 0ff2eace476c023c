/*
 * Fills a lazy list with one SeasonTab per season in details, keyed by season number. A tab is
 * marked selected when its number equals state.selectedSeasonNumber.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.rentalin.tv.data.MediaDetailsUi

class CinemaSeasonsLazyListContent(
    private val details: MediaDetailsUi,
    private val state: RentaLinTvState,
    private val onSelectSeason: (Int) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(
            details.seasons,
            key = { it.seasonNumber },
        ) { season ->
            val label = if (season.seasonNumber == 0) "Specials" else "Season ${season.seasonNumber}"
            SeasonTab(
                label,
                {
                    // Clicking the tab that is already selected does nothing, so onSelectSeason
                    // fires only on a change.
                    if (state.selectedSeasonNumber != season.seasonNumber) {
                        onSelectSeason(season.seasonNumber)
                    }
                },
                state.selectedSeasonNumber == season.seasonNumber,
            )
        }
    }
}
