/*
 * Draws one navigation rail entry whose look comes from local focus state plus the expanded and
 * selected flags passed in. Focus changes and D-pad right are reported to the caller through
 * expand and exit, which own the rail's expansion and where focus goes next. Clicks go to onClick
 * with no ripple.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentalin.tv.ui.theme.SupporterColors

/**
 * One rail entry: the icon alone while the rail is collapsed, icon and label once it is expanded.
 * Focusing an entry expands the rail; D-pad right hands focus back to the page through exit.
 * Focus styling wins over selection styling, as in the settings categories.
 */
@Composable
fun NavItem(icon: ImageVector, label: String, expanded: Boolean, selected: Boolean, expand: (Boolean) -> Unit, exit: () -> Unit, onClick: () -> Unit) {
    // Set only by onFocusChanged below; drives the surface, the gradient border and the icon tint.
    var focused by remember { mutableStateOf(false) }
    // Passed to clickable with a null indication, so no ripple is drawn and focus styling alone
    // marks the entry.
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(14.dp)
    val background = when { focused -> SupporterColors.focusedSurface; selected -> SupporterColors.selectedSurface; else -> Color.Transparent }
    // Collapsed, the entry is a 52dp square, and the 14dp side padding leaves exactly 24dp, the
    // icon's size. Gaining focus calls expand(true), but losing it never collapses the rail; only
    // D-pad right does. Both key-down and key-up of that key return true, so the default focus
    // move to the right never runs, while every other key falls through.
    Row(
        Modifier.padding(start = 12.dp).height(52.dp).width(if (expanded) 196.dp else 52.dp)
            .background(background, shape)
            .border(if (focused) 2.dp else 0.dp, if (focused) SupporterColors.brush else SolidColor(Color.Transparent), shape)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) expand(true) }
            // Only key-down counts, so the key-up of the same press is not seen by the page.
            .onPreviewKeyEvent { event -> if (event.key == Key.DirectionRight) { if (event.type == KeyEventType.KeyDown) { expand(false); exit() }; true } else false }
            .clickable(interaction, null, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The label doubles as the icon's content description, so a collapsed entry still has an
        // accessible name.
        Icon(icon, label, Modifier.size(24.dp), tint = if (selected || focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        // Expanded, the label gets 196 − 28 − 24 − 16 = 128dp, and a longer label ends in an
        // ellipsis on one line.
        if (expanded) Text(label, fontSize = 16.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
