/*
 * Keys each season by its seasonNumber, so two seasons with the same number would collide.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.SeasonUi

object SeasonNumberKey : (SeasonUi) -> Int {
    override fun invoke(season: SeasonUi): Int = season.seasonNumber
}
