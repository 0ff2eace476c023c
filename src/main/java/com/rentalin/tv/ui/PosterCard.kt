/*
 * Builds every poster and progress card on one private frame that owns focus, the focus scale,
 * border, shadow and click. Each public card supplies a size, callbacks, the box content and a
 * caption lambda that receives the frame's focus state. Poster cards draw PosterArtwork, which
 * fills in a missing poster in the background and adds the new-episode and watched badges.
 * posterWidth is shared by the shelf card and the loading placeholder, so a loading row matches
 * its loaded cards.
 */
package com.rentalin.tv.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.TmdbImage
import com.rentalin.tv.data.libraryKey
import com.rentalin.tv.ui.theme.SupporterColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/** Poster card: artwork with badges, a focus highlight, and the title underneath. */
@Composable
fun PosterCard(
    item: MediaItemUi,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    cardWidth: Dp = 150.dp,
    cardHeight: Dp = 225.dp,
    onFocus: () -> Unit = {},
    onClick: () -> Unit,
) {
    // The caption reads the frame's focus, so the title turns white and semibold together with the
    // border.
    CardFrame(
        width = cardWidth,
        height = cardHeight,
        focusRequester = focusRequester,
        onFocus = onFocus,
        onClick = onClick,
        modifier = modifier,
        caption = { focused -> CardTitle(item.title, focused) },
    ) { PosterArtwork(item) }
}

/**
 * Landscape card of the Continue Watching row: backdrop, a progress bar from
 * item.watchProgressPercent (0..1), and the title with the episode to resume.
 */
@Composable
fun WatchProgressCard(
    item: MediaItemUi,
    focusRequester: FocusRequester? = null,
    onContentFocus: () -> Unit = {},
    cardWidth: Dp = 280.dp,
    onOpenDetails: () -> Unit,
) {
    // A null value counts as unwatched and out-of-range values are clamped, so 1.3 draws a full
    // bar and -0.2 draws none.
    val progress = item.watchProgressPercent?.coerceIn(0f, 1f) ?: 0f
    // A missing season defaults to 1, so episode 4 with no season reads "S1 · E4"; with no
    // suggested episode there is no episode text.
    val episode = item.suggestedEpisode?.let { "S${item.suggestedSeason ?: 1} · E$it" }
    // A next episode not yet started has progress 0, so it reads "Up next" instead of "0% watched".
    val status = when {
        // For example, 0.426 becomes 42.6 and rounds to "43% watched".
        progress > 0f -> "${(progress * 100).roundToInt()}% watched"
        episode != null -> "Up next"
        else -> null
    }
    // Height is 9/16 of the width, so the default 280dp card is 157.5dp tall.
    CardFrame(
        width = cardWidth,
        height = cardWidth * 9f / 16f,
        focusRequester = focusRequester,
        onFocus = onContentFocus,
        onClick = onOpenDetails,
        caption = { focused ->
            CardTitle(item.title, focused)
            listOfNotNull(episode, status).takeIf { it.isNotEmpty() }?.let {
                // takeIf above skips this line when both parts are null, leaving only the title;
                // with both parts it reads like "S2 · E3  ·  43% watched".
                Text(it.joinToString("  ·  "), color = Color(0xFF9A9AA8), fontSize = 12.sp, maxLines = 1)
            }
        },
    ) {
        // The backdrop is preferred and the poster is the fallback; with neither, PosterImage
        // shows the title.
        PosterImage(item.backdropUrl ?: item.posterUrl, item.title, Modifier.fillMaxSize())
        // Only a started item gets a bar, so an "Up next" card has none.
        if (progress > 0f) {
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(5.dp).background(Color(0x99000000))) {
                // The fill is that fraction of the track, so 0.25 on a 280dp card is 70dp of
                // accent.
                Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(SupporterColors.accent))
            }
        }
    }
}

/** Poster card that hands its item to onOpen; used by add-on shelves and catalogs. */
@Composable
fun MediaCard(item: MediaItemUi, onOpen: (MediaItemUi) -> Unit) {
    // Remembered on both keys, so the same click object is reused across recompositions until the
    // callback or the item changes.
    val open = remember(onOpen, item) { AddonShelfOpenAction(onOpen, item) }
    // Below 600dp of screen height the card is 120 by 180dp, otherwise 150 by 225dp; both keep the
    // 2:3 shape of PosterCard's defaults.
    val width = posterWidth(LocalConfiguration.current.screenHeightDp < 600)
    PosterCard(item, cardWidth = width, cardHeight = width * 1.5f, onClick = open)
}

/** Small poster without a caption, [size] wide; focus reports the item, for a page that previews it. */
@Composable
fun PosterTile(item: MediaItemUi, size: Dp, onFocus: (MediaItemUi) -> Unit, onOpen: (MediaItemUi) -> Unit) {
    // With no focus requester and an empty caption, only the artwork shows, and focusing it passes
    // the item to onFocus.
    CardFrame(
        width = size,
        height = size * 1.5f,
        focusRequester = null,
        onFocus = { onFocus(item) },
        onClick = { onOpen(item) },
        caption = {},
    ) { PosterArtwork(item) }
}

/** Poster card of the library grid, sized to its 142dp cells. */
@Composable
fun MediaPoster(item: MediaItemUi, onClick: () -> Unit) {
    // 213 is 142 × 1.5, which keeps the 2:3 poster shape.
    PosterCard(item, cardWidth = 142.dp, cardHeight = 213.dp, onClick = onClick)
}

/** Shimmer shaped like a poster card of a row, for rows still loading. */
@Composable
fun LoadingPosterCard() {
    // Uses the same compact rule as MediaCard, so the placeholder takes the size of the card that
    // replaces it, and a 70%-wide bar stands in for the title.
    val width = posterWidth(LocalConfiguration.current.screenHeightDp < 600)
    Column(Modifier.width(width), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ShimmerBlock(Modifier.size(width, width * 1.5f), radius = 10.dp)
        ShimmerBlock(Modifier.fillMaxWidth(0.7f).height(14.dp), radius = 4.dp)
    }
}

/** Poster width of rows: smaller below 600dp of height, where the hero is also shorter. */
internal fun posterWidth(compact: Boolean): Dp = if (compact) 120.dp else 150.dp

/**
 * The focusable part of every card. Focus scales it up and draws the theme's focus border; the
 * caption below gets the focus state.
 */
@Composable
private fun CardFrame(
    width: Dp,
    height: Dp,
    focusRequester: FocusRequester?,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    caption: @Composable ColumnScope.(focused: Boolean) -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // Owned here and written only by onFocusChanged; it drives the scale, the shadow, the border
    // and the caption.
    var focused by remember { mutableStateOf(false) }
    // Grows to 1.06 within 150 ms on focus and returns to 1 when focus leaves.
    val scale by animateFloatAsState(if (focused) 1.06f else 1f, tween(150), label = "Card scale")
    val shape = RoundedCornerShape(10.dp)
    Column(modifier.width(width), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The size is fixed before graphicsLayer, so the 6% growth draws over neighbours without
        // moving them, and everything after the layer scales with it. The requester and the focus
        // observer sit ahead of clickable, whose focus target they act on. The shadow comes before
        // the clip so it can fall outside the rounded shape.
        Box(
            modifier = Modifier
                .size(width, height)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged {
                    focused = it.isFocused
                    if (it.isFocused) onFocus()
                }
                .shadow(if (focused) 12.dp else 0.dp, shape)
                .clip(shape)
                .border(if (focused) 3.dp else 1.dp, if (focused) SupporterColors.brush else SolidColor(Color(0x1FFFFFFF)), shape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClickLabel = "View details",
                    onClick = onClick,
                ),
            content = content,
        )
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) { caption(focused) }
    }
}

/**
 * A single-line title that brightens and turns semibold with its card's focus; a long title ends
 * in an ellipsis.
 */
@Composable
private fun CardTitle(title: String, focused: Boolean) {
    Text(
        text = title,
        color = if (focused) Color.White else Color(0xFFB8B8C5),
        fontSize = 14.sp,
        fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Poster artwork with its badges: new episodes of a show at the top left, a tick at the top right
 * for a title in [LocalWatchedTitles] (keys "movie:<key>" / "tv:<key>").
 */
@Composable
private fun BoxScope.PosterArtwork(item: MediaItemUi) {
    // Read during composition, because the produceState block below runs as a coroutine and cannot
    // read composition locals.
    val context = LocalContext.current
    // Tracking rows can come without a poster; a TMDB id lets the tracking metadata supply one.
    val posterUrl by produceState(item.posterUrl, item) {
        // Restarted for each item, it fetches only when the item has no poster and has a positive
        // id, and it runs on the IO dispatcher. A null path leaves the value null, so PosterImage
        // shows the title.
        if (value == null && item.id > 0) {
            value = withContext(Dispatchers.IO) { trackingPosterPath(context, item) }?.let(TmdbImage::poster)
        }
    }
    val watchedTitles = LocalWatchedTitles.current
    val prefix = if (item.mediaType == MediaType.Tv) "tv" else "movie"
    // Any type other than Tv uses the movie prefix. A Tv item matches "tv:" plus its libraryKey,
    // or plus its contentId; a blank contentId is skipped, so a bare "tv:" key is never tried.
    val watched = "$prefix:${item.libraryKey}" in watchedTitles ||
        (item.contentId.isNotBlank() && "$prefix:${item.contentId}" in watchedTitles)
    PosterImage(posterUrl, item.title, Modifier.fillMaxSize())
    if (item.mediaType == MediaType.Tv) {
        // Only shows get the top-left badge, while the tick sits at the top right, so both can
        // appear on one poster.
        EpisodeCountBadge(rememberNewEpisodeCount(item), Modifier.align(Alignment.TopStart).padding(6.dp))
    }
    if (watched) {
        Box(
            Modifier.align(Alignment.TopEnd).padding(6.dp).size(26.dp).background(Color(0xCC101116), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Check, contentDescription = "Watched", tint = SupporterColors.focus, modifier = Modifier.size(17.dp)) }
    }
}
