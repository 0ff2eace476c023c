package com.rentalin.tv.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code in Destination.kt can create one.
 */
private data class Destination(
    val name: String,
    val icon: ImageVector,
    val selected: Boolean,
    val open: () -> Unit
)
