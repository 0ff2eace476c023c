/*
 * Draws remote artwork with a text fallback and animates a shimmer placeholder, both on the same
 * raised surface colour. PosterImage switches to the title once a load fails and stays there until
 * the url changes. ShimmerBlock redraws a moving band each frame without recomposition.
 */
package com.rentalin.tv.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale

/** Surface colours for ui code; the theme's own color scheme is private to ui.theme. */
object PhantomColors {
    /** The scheme's surface: one step above the 0xFF101116 background, used behind artwork. */
    val SurfaceRaised = Color(0xFF1C1D26)
}

/**
 * Artwork over a plain [color] fill. A null or blank url, or a failed load, shows the title on
 * that fill instead. A positive [cacheMaxPx] bounds the decoded image's longer side.
 */
@Composable
fun PosterImage(
    url: String?,
    title: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    color: Color = PhantomColors.SurfaceRaised,
    cacheMaxPx: Int = 0,
) {
    val context = LocalContext.current
    // Keyed by url, so a new url gets a fresh attempt; without the key, a card reused for another
    // item would keep showing the title from an earlier failure.
    var failed by remember(url) { mutableStateOf(false) }
    Box(modifier.background(color), contentAlignment = Alignment.Center) {
        // The fallback title wraps to at most three centred lines inside 10dp of padding.
        if (url.isNullOrBlank() || failed) {
            Text(
                text = title,
                color = Color(0xFFB8B8C5),
                fontSize = 13.sp,
                lineHeight = 17.sp,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(10.dp),
            )
        } else {
            // Rebuilt only when the context, the url or the bound changes. With a positive bound
            // n, Coil fits the image inside n by n and keeps its shape, so a bound of 500 decodes
            // a 2:3 poster at about 333 by 500. A bound of zero or below sets no size on the
            // request.
            val request = remember(context, url, cacheMaxPx) {
                ImageRequest.Builder(context)
                    .data(url)
                    .crossfade(true)
                    .apply { if (cacheMaxPx > 0) size(cacheMaxPx).scale(Scale.FIT) }
                    .build()
            }
            // onError sets failed, which recomposes into the title branch and drops this image
            // from composition.
            AsyncImage(
                model = request,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                onError = { failed = true },
                contentScale = contentScale,
            )
        }
    }
}

/** Loading placeholder: a rounded block with a light band sweeping across it. */
@Composable
fun ShimmerBlock(modifier: Modifier = Modifier, radius: Dp = 8.dp) {
    // Runs from 0 to 1 in 1200 ms at constant speed, then jumps back to 0 and repeats for as long
    // as the block is composed.
    val transition = rememberInfiniteTransition(label = "Shimmer")
    val sweep = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "Shimmer sweep",
    )
    // Clipping comes before the background and the drawing, so both the raised fill and the band
    // keep the rounded corners.
    Box(
        modifier
            .clip(RoundedCornerShape(radius))
            .background(PhantomColors.SurfaceRaised)
            .drawBehind {
                // The band is one block wide and runs from just left of the block to just right of
                // it. Reading the value here redraws without recomposing.
                val start = (sweep.value * 2f - 1f) * size.width
                // With a block 200px wide, sweep 0 puts the band at -200..0, 0.5 puts it at 0..200
                // and 1 puts it at 200..400, so it is fully off the block at each end.
                drawRect(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, Color(0x1FFFFFFF), Color.Transparent),
                        startX = start,
                        endX = start + size.width,
                    ),
                )
            },
    )
}
