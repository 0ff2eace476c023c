/*
 * Holds the active supporter theme as Compose state and derives accent colors from it on each
 * read, so composables using these getters recompose when PhantomTvTheme updates the choice.
 */
package com.rentalin.tv.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import com.rentalin.tv.supporter.SupporterCatalog

object SupporterColors {
    /**
     * Uses the catalog's first theme until the theme composable sets it.
     */
    var choice by mutableStateOf(SupporterCatalog.themes.first())

    val accent: Color get() = Color(choice.start)
    val secondary: Color get() = Color(choice.end)
    val focus: Color get() = if (choice.id == "phantom") Color(0xFFFF4052) else secondary
    val focusedSurface: Color get() = accent.copy(alpha = 0.22f).compositeOver(Color(0xFF20222B))
    val selectedSurface: Color get() = accent.copy(alpha = 0.12f).compositeOver(Color(0xFF191B23))
    /**
     * When start equals end, both stops use the focus color, which makes the brush a solid fill.
     */
    val brush: Brush
        get() = Brush.linearGradient(
            listOf(if (choice.start == choice.end) focus else accent, if (choice.start == choice.end) focus else secondary)
        )
}
