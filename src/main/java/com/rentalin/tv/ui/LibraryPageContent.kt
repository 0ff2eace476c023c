/*
 * Composable wrapper that reads state.value on each composition and renders LibraryPage with it
 * and the view model, so a change to state triggers recomposition.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class LibraryPageContent(
    private val viewModel: RentaLinTvViewModel,
    private val state: State<RentaLinTvState>
) {
    @Composable
    operator fun invoke() {
        LibraryPage(state.value, viewModel)
    }
}
