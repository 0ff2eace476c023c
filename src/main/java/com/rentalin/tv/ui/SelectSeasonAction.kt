/*
 * Forwards the season number unchanged to the view model's selectSeason; there is no range check.
 */
package com.rentalin.tv.ui

class SelectSeasonAction(
    private val viewModel: RentaLinTvViewModel,
) : (Int) -> Unit {
    override fun invoke(season: Int) {
        viewModel.selectSeason(season)
    }
}
