package com.rentalin.tv.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of the navigation rail; internal so the rail in TvNavigation.kt can build them.
 */
internal data class Destination(
    val name: String,
    val icon: ImageVector,
    val selected: Boolean,
    val open: () -> Unit
)
