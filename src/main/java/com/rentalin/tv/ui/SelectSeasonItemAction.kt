/*
 * Behaves the same as SelectSeasonAction, passing the season number straight to selectSeason.
 */
package com.rentalin.tv.ui

class SelectSeasonItemAction(
    private val viewModel: RentaLinTvViewModel,
) : (Int) -> Unit {
    override fun invoke(season: Int) {
        viewModel.selectSeason(season)
    }
}
