/*
 * Renders a picker button labelled "All" whose click clears the shared provider state through an
 * AddonSourcePickerClearAction.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AddonSourcePickerItem(
    private val provider: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val clearAction =
            remember {
                AddonSourcePickerClearAction(
                    provider = provider,
                )
            }
        Button(
            onClick = clearAction,
            content = { Text("All") },
        )
    }
}
