/*
 * Draws focus-driven TV controls: a rounded button, a labelled action built on that button, a
 * modal dialog frame and a full-width single-choice row. Each control keeps its own remembered
 * focus flag, updated by onFocusChanged, and styles itself from that flag. Clickable gets a null
 * indication, so there is no ripple; fill, outline and shadow changes are the only feedback.
 * CinemaAction passes its label and state to PhantomButton, while PhantomDialog and PhantomChoice
 * stand alone. Colors come from SupporterColors and fixed hex values.
 */
package com.rentalin.tv.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.rentalin.tv.ui.theme.SupporterColors

@Composable
fun PhantomButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 11.dp),
    content: @Composable RowScope.() -> Unit
) {
    // Only onFocusChanged below writes this flag. It starts false, so the first frame draws the
    // button unfocused.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    // Branch order sets priority: disabled beats focus, and focus beats selection. A disabled
    // button that holds focus still gets the dark disabled fill. Each change animates over 150 ms.
    val baseFill by animateColorAsState(
        targetValue = when {
            !enabled -> Color(0xFF1B1C23)
            focused -> SupporterColors.focusedSurface
            selected -> SupporterColors.selectedSurface
            else -> Color(0xFF272A34)
        }, animationSpec = tween(150), label = "Button surface"
    )
    // This has no disabled branch. The border modifier below fades the color to 30% alpha when
    // disabled, and the focus brush replaces it only when the button is both enabled and focused.
    val border by animateColorAsState(
        targetValue = when {
            focused -> SupporterColors.focus
            selected -> SupporterColors.accent.copy(alpha = 0.65f)
            else -> Color(0xFF424550)
        }, animationSpec = tween(150), label = "Button outline"
    )
    // It is remembered so the same source survives recomposition. Together with indication = null,
    // it means no pressed or hover visuals are drawn.
    val sources = remember { MutableInteractionSource() }

    // The shadow comes before the clip so the clip does not cut it off. onFocusChanged sits before
    // clickable so it sees the focus that clickable's focus target reports. The gradient scales
    // each color channel to 80% at the bottom, so a red of 0.5 ends at 0.4.
    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .shadow(if (focused) 8.dp else 2.dp, shape)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(baseFill, baseFill.copy(red = baseFill.red * 0.8f, green = baseFill.green * 0.8f, blue = baseFill.blue * 0.8f))), shape)
            .border(if (focused) 2.dp else 1.dp, if (enabled && focused) SupporterColors.brush else SolidColor(if (enabled) border else border.copy(alpha = 0.3f)), shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = sources, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Providing the content color and text style here lets Text and Icon inside content
        // inherit them. Disabled content turns grey without any extra work by the caller.
        CompositionLocalProvider(LocalContentColor provides if (enabled) Color(0xFFF6F6FA) else Color(0xFF777A85)) {
            ProvideTextStyle(MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium)) { content() }
        }
    }
}

@Composable
fun CinemaAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true
) {
    // The icon is picked from the label's first character. Only these four prefixes match, and the
    // plus sign needs a following space, so "+Add" stays as plain text with no icon.
    val icon = when { label.startsWith("▶") -> Icons.Filled.PlayArrow; label.startsWith("✓") -> Icons.Filled.Check; label.startsWith("+ ") -> Icons.Filled.Add; label.startsWith("‹") -> Icons.Filled.ArrowBack; else -> null }
    PhantomButton(onClick, modifier, selected = selected, enabled = enabled) {
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(19.dp)); Spacer(Modifier.width(9.dp))
        }
        // When an icon matched, drop(1) removes the single glyph and trim removes the space after
        // it. For example, "▶ Play" becomes "Play" and "+ Add" becomes "Add".
        Text(if (icon != null) label.drop(1).trim() else label)
    }
}

@Composable
fun PhantomDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit = {},
    dismissButton: @Composable () -> Unit = {}
) {
    // The height cap is screen height minus 64 dp, but never less than 240. A 720 dp screen gives
    // 656; a 280 dp screen gives 216, which is raised to 240.
    val maxHeight = (LocalConfiguration.current.screenHeightDp - 64).coerceAtLeast(240).dp
    val shape = RoundedCornerShape(24.dp)
    // Turning off the platform default width lets the modifiers below set the width: 86% of the
    // available width, capped at 540 dp.
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .widthIn(max = 540.dp)
                .fillMaxWidth(0.86f)
                .heightIn(max = maxHeight)
                .shadow(24.dp, shape)
                .background(Brush.verticalGradient(listOf(Color(0xFF252832), Color(0xFF171920))), shape)
                .border(1.dp, Color(0xFF454854), shape)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(4.dp).height(28.dp).background(SupporterColors.accent, RoundedCornerShape(4.dp)))
                ProvideTextStyle(MaterialTheme.typography.headlineSmall.copy(fontSize = 24.sp, fontWeight = FontWeight.SemiBold), title)
            }
            HorizontalDivider(color = Color(0xFF324A47))
            // A weight with fill = false lets the body shrink to its content. It also limits the
            // body to the space left after the title, divider and buttons, so long text cannot
            // push the buttons past the height cap.
            Box(Modifier.weight(1f, fill = false).fillMaxWidth()) { text() }
            // Spacing anchored to End right-aligns the buttons. Dismiss is placed first, so
            // confirm ends up rightmost. The empty default slots emit nothing, so they take up no
            // space.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                dismissButton()
                confirmButton()
            }
        }
    }
}

@Composable
fun PhantomChoice(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Focus is tracked the same way as in PhantomButton. The fill below is not animated, so it
    // switches instantly.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    val sources = remember { MutableInteractionSource() }
    val fill = when {
        focused -> SupporterColors.focusedSurface
        selected -> SupporterColors.selectedSurface
        else -> Color.Transparent
    }
    // Unlike PhantomButton, the clip comes after background and border; both already draw with the
    // shape. The RadioButton role tells accessibility services that this row is one option in a
    // set.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(fill, shape)
            .border(if (focused) 2.dp else 1.dp, if (focused) SupporterColors.brush else SolidColor(Color.Transparent), shape)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .clickable(interactionSource = sources, indication = null, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the text take the remaining width, which pushes the check icon to the
        // end of the row.
        Text(label, Modifier.weight(1f), color = Color(0xFFF0F1F5), fontSize = 16.sp)
        if (selected) Icon(Icons.Filled.Check, null, modifier = Modifier.size(20.dp), tint = SupporterColors.focus)
    }
}
