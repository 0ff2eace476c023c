/*
 * Builds a home screen from media rows. Up to ten featured titles are picked and shown one at a
 * time as a full-screen backdrop with crossfades, under two gradient scrims, with the rows laid
 * over it in a LazyColumn whose items come from cinemaHomeRowsContent. The composable owns the
 * current hero index and a hero-focus flag and passes both state holders into that content, which
 * can read and change them. A timed effect advances the index only while the hero is unfocused and
 * the list's first visible item is index 0.
 */
package com.rentalin.tv.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaRow
import com.rentalin.tv.data.TvAddonRepository
import com.rentalin.tv.data.contentKey
import kotlinx.coroutines.delay

// Alternates movie and TV titles for the hero, falling back to every row's items.
fun featuredTitles(rows: List<MediaRow>): List<MediaItemUi> {
    // Rows titled exactly "Continue Watching", "Watch History" or "Favorites" are removed before
    // anything is picked.
    val actual = rows.filterNot { it.title in setOf("Continue Watching", "Watch History", "Favorites") }
    // Only the first row whose title contains "Movie" (any case) is used, and the next line does
    // the same with "TV".
    val movies = actual.firstOrNull { it.title.contains("Movie", ignoreCase = true) }?.items.orEmpty()
    val shows = actual.firstOrNull { it.title.contains("TV", ignoreCase = true) }?.items.orEmpty()
    val balanced = buildList {
        // Interleaves by position until the longer list runs out. For example, movies m1,m2,m3 and
        // shows s1 give m1,s1,m2,m3.
        val max = maxOf(movies.size, shows.size)
        repeat(max) { index ->
            movies.getOrNull(index)?.let(::add)
            shows.getOrNull(index)?.let(::add)
        }
    }.ifEmpty { actual.flatMap { it.items } }
    // The key pairs mediaType with contentKey, so equal keys of different types both survive. The
    // first occurrence wins, then the list is cut to ten.
    return balanced.distinctBy { "${it.mediaType}:${it.contentKey}" }.take(10)
}

@Composable
fun CinemaHomeRows(
    rows: List<MediaRow>,
    addonCatalogs: List<AddonCatalog>,
    addonRepository: TvAddonRepository,
    onBrowseAddon: (AddonCatalog) -> Unit,
    loading: Boolean,
    navExpanded: Boolean,
    contentFocusRequester: FocusRequester,
    firstPosterFocusRequester: FocusRequester,
    emptyMessage: String?,
    onContentFocus: () -> Unit,
    onOpenDetails: (MediaItemUi) -> Unit,
    listState: LazyListState,
) {
    val featured = remember(rows) { featuredTitles(rows) }
    val featuredKeys = featured.map { "${it.mediaType}:${it.contentKey}" }
    // Keyed on the featured keys, so the index resets to 0 only when the featured set changes, not
    // on every new rows list.
    val featuredIndexState = remember(featuredKeys) { mutableIntStateOf(0) }
    var featuredIndex by featuredIndexState
    // The holder itself is handed to the row content, which updates it as hero focus changes.
    val heroHasFocusState = remember { mutableStateOf(false) }
    val heroHasFocus by heroHasFocusState
    val scope = rememberCoroutineScope()
    // Clamps a stale index into range. With 3 titles and index 5 it uses 2, and with no titles it
    // asks for 0 and gets null.
    val heroItem = featured.getOrNull(featuredIndex.coerceAtMost((featured.size - 1).coerceAtLeast(0)))

    // Rotates the hero every 7 seconds while it is unfocused and the list is at the top.
    LaunchedEffect(featured, featuredIndex, heroHasFocus, listState.firstVisibleItemIndex) {
        // Because featuredIndex is a key, each advance restarts the effect, producing the loop. A
        // change of focus or scroll cancels the pending delay. The size check also keeps the
        // modulo below from dividing by zero.
        if (featured.size <= 1 || heroHasFocus || listState.firstVisibleItemIndex != 0) return@LaunchedEffect
        delay(7_000)
        // Wraps around: with 4 titles, index 3 becomes 0.
        featuredIndex = (featuredIndex + 1) % featured.size
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color(0xFF101116))) {
        val compact = maxHeight < 600.dp
        val heroHeight = if (compact) 184.dp else 264.dp

        // Prefers the backdrop over the poster. The fade runs only when the chosen URL changes.
        Crossfade(targetState = heroItem?.backdropUrl ?: heroItem?.posterUrl, animationSpec = tween(650), label = "Featured artwork") { artwork ->
            PosterImage(
                artwork,
                heroItem?.title.orEmpty(),
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                color = PhantomColors.SurfaceRaised,
                cacheMaxPx = 960,
            )
        }
        // The scrim is nearly opaque at the left edge and fades to faint at the right.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(0f to Color(0xF5101116), 0.50f to Color(0xB3101116), 1f to Color(0x19101116))))
        // From 86% of the height down, the base colour is fully opaque.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color(0x19101116), 0.48f to Color(0x66101116), 0.86f to Color(0xFF101116))))

        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (featured.isEmpty()) {
                        // With no hero, the whole list takes the content focus requester and acts
                        // as a focus group. Otherwise the requester is only passed on to the row
                        // content.
                        Modifier
                            .focusRequester(contentFocusRequester)
                            .focusGroup()
                    } else Modifier,
                ),
            contentPadding = PaddingValues(
                start = 104.dp,
                top = if (compact) 20.dp else 26.dp,
                end = 0.dp,
                bottom = 48.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            content = cinemaHomeRowsContent(
                featured = featured,
                rows = rows,
                loading = loading,
                addonCatalogs = addonCatalogs,
                heroHeight = heroHeight,
                contentFocusRequester = contentFocusRequester,
                heroItem = heroItem,
                onOpenDetails = onOpenDetails,
                compact = compact,
                firstPosterFocusRequester = firstPosterFocusRequester,
                onContentFocus = onContentFocus,
                scope = scope,
                heroFocused = heroHasFocusState,
                listState = listState,
                heroIndex = featuredIndexState,
                emptyMessage = emptyMessage,
                addonRepository = addonRepository,
                onBrowseAddon = onBrowseAddon,
            ),
        )
    }
}
