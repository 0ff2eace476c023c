/*
 * Lays out two addon buttons 12 dp apart: one adds an addon link, the other syncs addons and then
 * asks the caller to refresh.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun AddonActions(
    state: RentaLinTvState,
    vm: RentaLinTvViewModel,
    onAdd: () -> Unit,
    onRetry: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // While state.addonBusy is set, this button is passed enabled = false and its label reads
        // "Installing…".
        CinemaAction(
            if (state.addonBusy) "Installing…" else "+ Add addon link",
            onAdd,
            enabled = !state.addonBusy,
        )
        // Each press requests a sync and then asks the screen to reload its list.
        val retryCallback = {
            vm.syncAddons()
            onRetry()
        }
        CinemaAction("Sync & refresh", retryCallback)
    }
}
