package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

private class AddonActionRowItem(
    private val state: RentaLinTvState,
    private val showInstallState: MutableState<Boolean>,
    private val vm: RentaLinTvViewModel,
    private val retryState: MutableIntState,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Remembered with no keys, so it keeps the showInstallState captured on first
            // composition.
            val showInstall = remember { { setShowInstall(showInstallState, true) } }
            // The label and enabled flag both follow addonBusy, so this button cannot start a
            // second install while one runs.
            CinemaAction(
                if (state.addonBusy) "Installing…" else "+ Add addon link",
                showInstall,
                autoFocus = true,
                enabled = !state.addonBusy,
            )
            // Not remembered, so it is rebuilt on every recomposition; each press requests a sync
            // and then raises the retry count by one.
            val retryCallback = {
                vm.syncAddons()
                setRetry(retryState, getRetry(retryState) + 1)
            }
            CinemaAction("Sync & refresh", retryCallback)
        }
    }
}
