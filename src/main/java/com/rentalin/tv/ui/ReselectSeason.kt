/*
 * Sends state.selectedSeasonNumber to onSelectSeason again, and does nothing while it is null.
 */
package com.rentalin.tv.ui

class ReselectSeason(
    private val state: RentaLinTvState,
    private val onSelectSeason: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        state.selectedSeasonNumber?.let(onSelectSeason)
    }
}
