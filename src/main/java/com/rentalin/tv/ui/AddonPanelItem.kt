package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.AddonPanelItem(message: String, retryDelegate: MutableIntState) {
    AddonPanel {
        Text(message)
        // Without keys, remember builds the click handler once, so it keeps the first
        // retryDelegate given.
        CinemaAction(label = "Try again", onClick = remember { retryAction(retryDelegate) })
    }
}
