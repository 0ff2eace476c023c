/*
 * Composable wrapper that renders TvSettingsPage from the current state.value, the view model and
 * the onGoogleSignIn callback, and recomposes whenever state changes.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class TvSettingsPageContent(
    private val viewModel: RentaLinTvViewModel,
    private val onGoogleSignIn: () -> Unit,
    private val state: State<RentaLinTvState>
) {
    @Composable
    operator fun invoke() {
        TvSettingsPage(state.value, viewModel, onGoogleSignIn)
    }
}
