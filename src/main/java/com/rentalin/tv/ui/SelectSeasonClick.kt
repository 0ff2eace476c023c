/*
 * Binds one season to the selection callback and passes only its seasonNumber when invoked.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.SeasonUi

class SelectSeasonClick(
    private val onSelectSeason: (Int) -> Unit,
    private val season: SeasonUi
) : () -> Unit {
    override fun invoke() {
        onSelectSeason(season.seasonNumber)
    }
}
