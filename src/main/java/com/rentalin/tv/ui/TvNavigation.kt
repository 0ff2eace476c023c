package com.rentalin.tv.ui

/**
 * Bundles the TV state with its view model as one value; equality compares both.
 */
data class TvNavigation(
    val state: RentaLinTvState,
    val vm: RentaLinTvViewModel
)
