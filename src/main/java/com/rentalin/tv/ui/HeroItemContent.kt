/*
 * Renders the top item of a lazy home list, which shows the featured title with a metadata line,
 * overview, Play badge and position dots, or shimmer placeholders while loading, or a plain
 * message when there is nothing to show. FeaturedHeroSection copies its arguments into a private
 * HeroItemContent holder and calls that holder's Content within the item scope. Content's single
 * Column handles focus and input for the whole hero. It mirrors its focus into the caller's
 * heroFocused state, scrolls the list back to item 0 shortly after gaining focus, and sends D-pad
 * down to the first poster. Enter or center opens the preview's details, and left or right rotates
 * the caller-owned heroIndex, which this code writes and reads only to draw the dots.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaRow
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.ui.theme.SupporterColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds one composition's arguments. It keeps no state of its own: the mutable values it reads and
 * writes live in the heroFocused and heroIndex objects handed in, so a new instance per
 * recomposition loses nothing.
 */
private class HeroItemContent(
    private val heroHeight: Dp,
    private val contentFocusRequester: FocusRequester,
    private val preview: MediaItemUi?,
    private val onOpenDetails: (MediaItemUi) -> Unit,
    private val compact: Boolean,
    private val rows: List<MediaRow>,
    private val firstPosterFocusRequester: FocusRequester,
    private val onContentFocus: () -> Unit,
    private val scope: CoroutineScope,
    private val heroFocused: MutableState<Boolean>,
    private val listState: LazyListState,
    private val featured: List<MediaItemUi>,
    private val heroIndex: MutableIntState,
    private val loading: Boolean,
    private val emptyMessage: String?,
) {

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun LazyItemScope.Content() {
        // Modifier order matters here. The focus modifiers come first, and onPreviewKeyEvent sits
        // before clickable, so this code sees keys before clickable does. The trailing padding
        // sits inside the clickable, focusable area.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(heroHeight)
                    .focusRequester(contentFocusRequester)
                    .focusProperties {
                        // Only the first row is checked. If it has items, down moves to the first
                        // poster. Otherwise Cancel blocks the move, even when later rows have
                        // items.
                        down =
                            rows
                                .firstOrNull()
                                ?.takeIf { it.items.isNotEmpty() }
                                ?.let { firstPosterFocusRequester }
                                ?: FocusRequester.Cancel
                    }.onFocusChanged {
                        // This is true when the Column itself or any child holds focus.
                        // onContentFocus then runs on every such callback, not only on a change.
                        val hasFocus = it.hasFocus || it.isFocused
                        if (hasFocus) onContentFocus()
                        // The coroutine is launched only when the focus state flips, so repeated
                        // callbacks with the same value do nothing.
                        if (heroFocused.value != hasFocus) {
                            heroFocused.value = hasFocus
                            scope.launch {
                                // hasFocus is captured at launch. A gain of focus therefore still
                                // scrolls to item 0 after the 40 ms wait, even if focus has left
                                // by then. A loss never scrolls.
                                delay(40)
                                if (hasFocus) {
                                    listState.requestScrollToItem(0)
                                }
                            }
                        }
                    }.semantics {
                        // The description is set only when there is a preview, so the loading and
                        // empty states carry none from here.
                        preview?.let { item ->
                            contentDescription = "${item.title}. Enter or select to view details."
                        }
                    }.onPreviewKeyEvent { event ->
                        // Key-up of Enter/center is consumed too: the click already ran on key-down,
                        // and clickable would otherwise run it again on key-up.
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent event.key == Key.Enter || event.key == Key.DirectionCenter
                        // Only KeyDown is handled. Other key-ups and all other keys return false and
                        // pass through.
                        when (event.key) {
                            // This runs on key-down. With no preview nothing opens, but the key is
                            // still consumed.
                            Key.Enter,
                            Key.DirectionCenter,
                            -> {
                                preview?.let(onOpenDetails)
                                true
                            }
                            // Left/right cycle through the featured items.
                            Key.DirectionLeft,
                            Key.DirectionRight,
                            -> {
                                // With zero or one featured item the index stays put. Left and
                                // right are still consumed, so focus never moves sideways out of
                                // the hero. For example, with size 3, left from 0 gives 2, and
                                // right from 2 gives (2 + 1) % 3 = 0.
                                if (featured.size > 1) {
                                    heroIndex.intValue =
                                        if (event.key == Key.DirectionLeft) {
                                            if (heroIndex.intValue == 0) featured.lastIndex else heroIndex.intValue - 1
                                        } else {
                                            (heroIndex.intValue + 1) % featured.size
                                        }
                                }
                                true
                            }
                            else -> false
                        }
                    }.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = preview != null,
                        onClickLabel = "View details",
                        onClick = { preview?.let(onOpenDetails) },
                    ).padding(end = 48.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 12.dp),
        ) {
            // A preview takes priority over loading, so the shimmer shows only while preview is
            // null.
            if (preview != null) {
                Text(
                    text = preview.title,
                    color = Color.White,
                    fontSize = if (compact) 28.sp else 36.sp,
                    lineHeight = if (compact) 32.sp else 40.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(0.72f),
                )
                // Null or blank parts are dropped before joining. For example, year "2021", a Tv
                // type and a vote of 7.46 give "2021   ·   Series   ·   ★ 7.5". A null or zero
                // vote leaves "2021   ·   Series". String.format follows the default locale, so
                // the decimal mark can vary.
                Text(
                    text =
                        listOf(
                            preview.year,
                            if (preview.mediaType == MediaType.Tv) "Series" else "Movie",
                            preview.voteAverage?.takeIf { it > 0.0 }?.let { "★ %.1f".format(it) },
                        ).filter { !it.isNullOrBlank() }.joinToString("   ·   "),
                    color = Color(0xFFD1D5DE),
                    fontSize = 14.sp,
                )
                // A blank overview falls back to the fixed prompt. Compact mode cuts the text to
                // one line.
                Text(
                    text = preview.overview.ifBlank { "Discover your next watch." },
                    color = Color(0xFFB8B8C5),
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    maxLines = if (compact) 1 else 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(0.62f),
                )
                // This weighted spacer takes the leftover height of the fixed-height Column,
                // pushing the Play row to the bottom.
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The Play badge is only drawn and is not clickable itself. Its colour follows
                    // heroFocused, and a click anywhere on the Column opens the details.
                    Box(
                        modifier =
                            Modifier
                                .background(
                                    if (heroFocused.value) SupporterColors.accent else Color(0xFFB7193E),
                                    RoundedCornerShape(8.dp),
                                ).padding(horizontal = 24.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text = "▶  Play",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // One dot is drawn per featured item. The dot at heroIndex is larger and
                        // opaque white. RoundedCornerShape(50) is a percentage, which turns each
                        // square into a circle.
                        featured.indices.forEach { index ->
                            val active = index == heroIndex.intValue
                            Box(
                                modifier =
                                    Modifier
                                        .size(if (active) 9.dp else 6.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(if (active) Color.White else Color(0x66FFFFFF)),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
            } else if (loading) {
                // These blocks copy the loaded layout's title, metadata and overview sizes,
                // including the compact heights.
                ShimmerBlock(Modifier.fillMaxWidth(0.6f).height(if (compact) 34.dp else 44.dp))
                ShimmerBlock(Modifier.fillMaxWidth(0.3f).height(16.dp))
                ShimmerBlock(Modifier.fillMaxWidth(0.62f).height(if (compact) 18.dp else 42.dp))
                Spacer(Modifier.weight(1f))
                // This block stands in for the Play badge and keeps the same 8.dp corner radius,
                // pushed down by the weighted spacer above.
                ShimmerBlock(Modifier.width(120.dp).height(36.dp), radius = 8.dp)
                Spacer(Modifier.height(4.dp))
            } else {
                // This is reached when there is no preview and loading is false. A null
                // emptyMessage falls back to the fixed text.
                Text(
                    text = emptyMessage ?: "Find your next favorite",
                    color = Color.White,
                    fontSize = 30.sp,
                )
            }
        }
    }
}

/** The home hero item: the featured title, or the loading or empty state (HeroItemContent). */
@Composable
internal fun LazyItemScope.FeaturedHeroSection(
    height: Dp,
    contentFocusRequester: FocusRequester,
    preview: MediaItemUi?,
    featured: List<MediaItemUi>,
    heroIndex: MutableIntState,
    loading: Boolean,
    emptyMessage: String?,
    heroFocused: MutableState<Boolean>,
    compact: Boolean,
    rows: List<MediaRow>,
    listState: LazyListState,
    firstPosterFocusRequester: FocusRequester,
    scope: CoroutineScope,
    onOpenDetails: (MediaItemUi) -> Unit,
    onContentFocus: () -> Unit,
) {
    // A fresh holder is built on every recomposition. The state objects and focus requesters are
    // passed by reference, so reads and writes still reach the caller's instances.
    val hero = HeroItemContent(
        heroHeight = height,
        contentFocusRequester = contentFocusRequester,
        preview = preview,
        onOpenDetails = onOpenDetails,
        compact = compact,
        rows = rows,
        firstPosterFocusRequester = firstPosterFocusRequester,
        onContentFocus = onContentFocus,
        scope = scope,
        heroFocused = heroFocused,
        listState = listState,
        featured = featured,
        heroIndex = heroIndex,
        loading = loading,
        emptyMessage = emptyMessage,
    )
    // Content is a member extension, so it needs both hero as dispatch receiver and the
    // LazyItemScope as extension receiver. The with block brings hero into scope for that call.
    with(hero) { Content() }
}
