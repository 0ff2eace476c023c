/*
 * Defines a private function object that maps a season to its seasonNumber.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.SeasonUi

private object SeasonNumberSelector : (SeasonUi) -> Int {
    override fun invoke(season: SeasonUi) = season.seasonNumber
}
