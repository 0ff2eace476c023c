/*
 * Applies the app's Material 3 dark scheme, tinted by the supporter theme currently in effect. It
 * observes SupporterStore's state, looks up the chosen theme in SupporterCatalog, and publishes
 * that choice to SupporterColors so colors used outside MaterialTheme match it.
 */
package com.rentalin.tv.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import com.rentalin.tv.supporter.SupporterCatalog
import com.rentalin.tv.supporter.SupporterStore

/**
 * Base dark palette; roles not listed here keep darkColorScheme's defaults.
 */
private val PhantomColors = darkColorScheme(
    primary = Color(0xFFD6192B),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF35151F),
    onPrimaryContainer = Color.White,
    secondary = Color(0xFFD6192B),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF35151F),
    onSecondaryContainer = Color.White,
    tertiary = Color(0xFFFF667D),
    background = Color(0xFF101116),
    onBackground = Color.White,
    surface = Color(0xFF1C1D26),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF2B2C36),
    onSurfaceVariant = Color(0xFFB8B8C5),
    surfaceTint = Color(0xFFD6192B),
    outline = Color(0xFF4D4D4D),
    outlineVariant = Color(0xFF333333)
)

@Composable
fun PhantomTvTheme(content: @Composable () -> Unit) {
    val state by SupporterStore.state.collectAsState()
    val choice = SupporterCatalog.theme(state.effective.theme)
    // SideEffect runs after each successful composition, so the global choice changes only once
    // this frame commits.
    SideEffect { SupporterColors.choice = choice }
    // The "phantom" theme uses the base palette unchanged. Any other theme replaces only the
    // accent roles with its start and end colors, with containers at 18% alpha.
    val scheme = if (choice.id == "phantom") {
        PhantomColors
    } else {
        PhantomColors.copy(
            primary = Color(choice.start),
            primaryContainer = Color(choice.start).copy(alpha = 0.18f),
            secondary = Color(choice.end),
            secondaryContainer = Color(choice.end).copy(alpha = 0.18f),
            tertiary = Color(choice.end),
            surfaceTint = Color(choice.start)
        )
    }
    MaterialTheme(
        colorScheme = scheme,
        content = {
            CompositionLocalProvider(LocalContentColor provides PhantomColors.onBackground) {
                content()
            }
        }
    )
}
