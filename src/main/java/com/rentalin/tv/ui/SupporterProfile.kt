/*
 * Renders a supporter's profile card and a Compose editor for its avatar, color theme and account
 * background, reading state from SupporterStore. SupporterProfilePanel collects the store's state,
 * shows the card and opens SupporterAppearanceDialog. That dialog holds a draft Appearance and
 * previews it through the same header with the real name, email, photo and tier, then passes it to
 * SupporterStore.save. CustomColorDialog edits one ARGB int through a hex field or RGB sliders and
 * returns it, and the appearance dialog stores it in the draft theme as "custom_" plus six hex
 * digits.
 */
package com.rentalin.tv.ui

import android.view.View
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.ColorUtils
import coil.compose.AsyncImage
import com.rentalin.tv.supporter.AccountBackgroundDrawable
import com.rentalin.tv.supporter.Appearance
import com.rentalin.tv.supporter.PhantomAvatarDrawable
import com.rentalin.tv.supporter.SupporterCatalog
import com.rentalin.tv.supporter.SupporterState
import com.rentalin.tv.supporter.SupporterStore
import com.rentalin.tv.supporter.SupporterTier

/**
 * The appearance parameter defaults to state.effective, so the panel shows the applied look while
 * the dialog passes its unsaved draft for a live preview.
 */
@Composable
fun SupporterProfileHeader(state: SupporterState, appearance: Appearance = state.effective) {
    val shape = RoundedCornerShape(18.dp)
    Box(Modifier.fillMaxWidth().clip(shape)) {
        // The update block runs on every recomposition, so a new AccountBackgroundDrawable is set
        // whenever the appearance changes; matchParentSize sizes it to the Row instead of letting
        // it add height.
        AndroidView(
            factory = { context -> View(context) },
            modifier = Modifier.matchParentSize(),
            update = { it.background = AccountBackgroundDrawable(appearance.background) },
        )
        Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            Box(Modifier.size(76.dp)) {
                AndroidView(
                    factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER } },
                    modifier = Modifier.size(76.dp),
                    update = { view -> view.setImageDrawable(PhantomAvatarDrawable(appearance.avatar)); view.contentDescription = "Phantom avatar" },
                )
                // The account photo is laid over the drawn avatar only when the avatar is
                // "account" and a photo URL exists; the circular clip and Crop let it cover the
                // drawable beneath.
                if (appearance.avatar == "account" && !state.photo.isNullOrBlank()) {
                    AsyncImage(model = state.photo, contentDescription = "Account photo", modifier = Modifier.size(76.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Blank name and email fall back to placeholder text rather than leaving empty
                // lines.
                Text(state.name.ifBlank { "Phantom Movies" }, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(state.email.ifBlank { "Your account" }, color = Color(0xFFD4D6E1), fontSize = 14.sp)
                // The tier badge appears for every tier except FREE.
                if (state.tier != SupporterTier.FREE) Text("✦ ${state.tier.label}", color = Color(0xFFFFD8A1), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
fun SupporterProfilePanel() {
    // collectAsState recomposes the panel whenever the store emits a new state, including save
    // messages.
    val state by SupporterStore.state.collectAsState()
    var editing by remember { mutableStateOf(false) }
    SupporterProfileHeader(state)
    PhantomButton(onClick = { editing = true }) { Text("Edit appearance") }
    state.message?.let { Text(it, color = Color(0xFFB8BBC8), fontSize = 13.sp) }
    // The dialog exists only while editing is true, and its close callback clears that flag.
    if (editing) SupporterAppearanceDialog(state) { editing = false }
}

@Composable
fun SupporterAppearanceDialog(state: SupporterState, close: () -> Unit) {
    // Keyed on uid, so the draft resets to the saved appearance when the account changes but
    // survives other state updates such as a new message or tier.
    var draft by remember(state.uid) { mutableStateOf(state.appearance) }
    var message by remember { mutableStateOf("") }
    var choosingCustom by remember { mutableStateOf(false) }
    if (choosingCustom) {
        CustomColorDialog(
            initial = SupporterCatalog.theme(draft.theme).start,
            close = { choosingCustom = false },
            choose = { color -> draft = draft.copy(theme = "custom_${"%06X".format(color and 0xFFFFFF)}"); choosingCustom = false },
        )
    }
    val required = SupporterCatalog.required(draft)
    // Tiers are compared by enum ordinal, so SupporterTier must be declared from lowest to
    // highest; an empty uid blocks saving regardless of tier.
    val allowed = state.uid.isNotEmpty() && state.tier.ordinal >= required.ordinal
    PhantomDialog(
        title = { Text("Supporter profile") },
        onDismissRequest = close,
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("Preview", color = Color(0xFFB8BBC8), fontSize = 13.sp)
                SupporterProfileHeader(state, draft)
                Text("Avatar", fontWeight = FontWeight.Bold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(SupporterCatalog.avatarOptions(state)) { item ->
                        PhantomButton(onClick = { draft = draft.copy(avatar = item.value) }, selected = draft.avatar == item.value) { Text(item.label) }
                    }
                }
                Text("Color theme", fontWeight = FontWeight.Bold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Items are keyed by defaultValue, so each theme option needs a distinct one
                    // for the LazyRow.
                    items(SupporterCatalog.themeOptions(state), key = { it.defaultValue }) { item ->
                        PhantomButton(onClick = { draft = draft.copy(theme = item.defaultValue) }, selected = draft.theme == item.defaultValue) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Box(Modifier.size(16.dp).background(Color(SupporterCatalog.theme(item.defaultValue).start), CircleShape))
                                Text(item.label)
                            }
                        }
                    }
                }
                // Marked selected by isCustom rather than by equality, since any custom hex value
                // counts as this choice.
                PhantomButton(onClick = { choosingCustom = true }, selected = SupporterCatalog.isCustom(draft.theme)) {
                    Text("Custom color…")
                }
                Text("Account background", fontWeight = FontWeight.Bold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(SupporterCatalog.backgroundOptions(state)) { option ->
                        PhantomButton(onClick = { draft = draft.copy(background = option.value) }, selected = draft.background == option.value) { Text(option.label) }
                    }
                }
                // The border runs the draft theme's start to end colors to preview how selection
                // and focus will look.
                val selectedTheme = SupporterCatalog.theme(draft.theme)
                Box(Modifier.fillMaxWidth().border(2.dp, Brush.linearGradient(listOf(Color(selectedTheme.start), Color(selectedTheme.end))), RoundedCornerShape(14.dp)).padding(14.dp)) {
                    Text("Selection & focus preview", color = Color.White)
                }
                // Signed-out users get the sign-in hint, and signed-in users below the required
                // tier are told which tier unlocks the draft.
                if (!allowed) Text(
                    if (state.uid.isEmpty()) "Sign in to save your profile." else "Preview only. ${required.label} required for this appearance.",
                    fontSize = 13.sp,
                )
                if (message.isNotEmpty()) Text(message, fontSize = 13.sp)
            }
        },
        confirmButton = {
            PhantomButton(onClick = {
                SupporterStore.save(draft) { ok, error ->
                    if (!ok) message = error.orEmpty()
                }
            }, enabled = allowed) { Text("Save") }
        },
        dismissButton = { PhantomButton(onClick = close) { Text("Cancel") } },
    )
}

@Composable
private fun CustomColorDialog(initial: Int, close: () -> Unit, choose: (Int) -> Unit) {
    // The hex field and the channel sliders edit the same color.
    var hex by remember { mutableStateOf("%06X".format(initial and 0xFFFFFF)) }
    // Recomputed on each recomposition, so the error state follows the field as it is typed.
    val valid = hex.matches(Regex("[0-9a-fA-F]{6}"))
    var color by remember { mutableStateOf(initial) }
    // Slider changes go through setColor to keep the hex text in step; text edits update color
    // only once six digits parse, so partial input leaves the last valid color.
    fun setColor(value: Int) { color = value; hex = "%06X".format(value and 0xFFFFFF) }
    PhantomDialog(close, { Text("Custom color") }, {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Supporter · Use the sliders or enter a hex color.")
            Box(Modifier.fillMaxWidth().height(64.dp).background(Color(color), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                // Light colors above 0.45 luminance get black preview text and darker ones get
                // white.
                val luminance = ColorUtils.calculateLuminance(color)
                Text("Accent preview", color = if (luminance > 0.45) Color.Black else Color.White)
            }
            OutlinedTextField(
                value = hex,
                onValueChange = { value -> hex = value.uppercase(); if (value.matches(Regex("[0-9a-fA-F]{6}"))) color = value.toInt(16) or 0xFF000000.toInt() },
                label = { Text("Hex color") },
                isError = !valid,
                singleLine = true,
            )
            // Each shift selects one channel, so for 0xFF3366CC a shift of 8 gives green 0x66,
            // which is 102.
            listOf("Red" to 16, "Green" to 8, "Blue" to 0).forEach { (label, shift) ->
                val channel = (color ushr shift) and 0xFF
                Text("$label · $channel")
                // steps = 254 over 0 to 255 gives 256 integer stops; the mask clears only this
                // channel before OR-ing the new value in, so setting red to 255 turns 0xFF3366CC
                // into 0xFFFF66CC.
                Slider(value = channel.toFloat(), onValueChange = { value ->
                    val next = value.toInt()
                    setColor((color and (0xFF shl shift).inv()) or (next shl shift))
                }, valueRange = 0f..255f, steps = 254)
            }
            // Use color stays disabled while the hex text is invalid, so only a parsed or
            // slider-set color is returned.
            if (!valid) Text("Enter six hex digits.")
        }
    }, confirmButton = {
        PhantomButton(onClick = { choose(color) }, enabled = valid) { Text("Use color") }
    }, dismissButton = { PhantomButton(onClick = close) { Text("Cancel") } })
}
