/*
 * Renders a TV browse screen with a preview header, a row of filter selectors and a paged
 * horizontal row of posters. DiscoverPage collects the discover state from the view model and
 * hands it to DiscoverContent together with the view model's callbacks. DiscoverContent keeps only
 * local state: focus, the previewed title and the expanded flag. Changing the query clears the
 * preview and scrolls the poster row back to its start, and scrolling near the row's end calls
 * loadMore. DiscoverSelector is a button that opens a dialog holding either an option list or a
 * free-text field, and reports the choice through select.
 */
package com.rentalin.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.contentKey
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun DiscoverPage(state: RentaLinTvState, vm: RentaLinTvViewModel) {
    // collectAsState recomposes the page on each new DiscoverState, so everything below reads one
    // consistent snapshot.
    val data by vm.discover.state.collectAsState()
    DiscoverContent(data, vm.discover::change, vm.discover::chooseType, vm.discover::chooseCatalog, vm.discover::reset, vm.discover::loadMore, vm::openDetails, vm::loadHome)
}

@Composable fun DiscoverContent(
    data: DiscoverState, change: (DiscoverQuery) -> Unit, chooseType: (String) -> Unit, chooseCatalog: (String) -> Unit, reset: () -> Unit, more: () -> Unit, open: (MediaItemUi) -> Unit, home: () -> Unit,
) {
    val query = data.query
    var expanded by remember { mutableStateOf(false) }
    val entry = remember { FocusRequester() }
    // Keying remember on query resets the preview to null whenever the filters change, so a title
    // from the old results is not shown over new ones. Until a tile reports a title, preview falls
    // back to the first item.
    var previewAsset by remember(query) { mutableStateOf<MediaItemUi?>(null) }
    val preview = previewAsset ?: data.items.firstOrNull()
    // Null when no catalog key matches query.catalog.
    val selectedCatalog = data.catalogs.firstOrNull { it.key == query.catalog }
    val gridState = rememberLazyListState()

    BackHandler(onBack = home)
    // Waiting one frame lets the Type selector attach the requester first, because requestFocus on
    // an unattached requester would fail.
    LaunchedEffect(Unit) { withFrameNanos {}; entry.requestFocus() }
    // Each new query scrolls the poster row back to the first item.
    LaunchedEffect(query) { gridState.scrollToItem(0) }
    // Request the next page once the row is scrolled close to its end.
    LaunchedEffect(gridState, data.items.size, data.more, data.loading, data.error) {
        // The keys restart this collector whenever size, more, loading or error change, so the
        // check below never uses stale values. With 40 items the threshold is 32, so a last
        // visible index of 32 or more calls more(). With no items the threshold is -8, so index 0
        // already passes. distinctUntilChanged stops repeat calls while the same index stays last.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.distinctUntilChanged().collect { last ->
            if (last >= data.items.size - 8 && data.more && !data.loading && data.error == null) more()
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF101116))) {
        // compact is based on this box's height, not the screen's, and it drives most sizes and
        // text scales below.
        val compact = maxHeight < 600.dp
        // The backdrop is preferred and the poster is the fallback. The image covers the top 85%
        // of the screen.
        AsyncImage(
            model = preview?.backdropUrl ?: preview?.posterUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f),
            contentScale = ContentScale.Crop,
        )
        // A horizontal scrim that is opaque on the left and nearly clear on the right keeps the
        // header text readable over the image.
        Box(
            Modifier.fillMaxSize().background(
            Brush.horizontalGradient(
                0f to Color(0xFF101116),
                0.45f to Color(0xDC101116),
                1f to Color(0x25101116),
            )
        ))
        // A vertical scrim fades the image into the page colour, so the rows sit on a solid
        // background.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(0f to Color.Transparent, 0.48f to Color(0x40101116), 0.9f to Color(0xFF101116))
            )
        )
        // expanded follows whether focus is anywhere inside this column. The rail also receives it
        // and can change it through its own callback.
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 104.dp, top = if (compact) 20.dp else 24.dp, bottom = 16.dp)
                .onFocusChanged { expanded = it.hasFocus },
            verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 14.dp),
        ) {
            // The fixed height keeps the rows below from moving as previews with longer or shorter
            // text change.
            Column(Modifier.fillMaxWidth().height(if (compact) 132.dp else 264.dp).padding(end = 40.dp), verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp)) {
                // Placeholders appear only while the first load has nothing to preview.
                if (data.loading && preview == null) {
                    ShimmerBlock(Modifier.fillMaxWidth(0.4f).height(40.dp))
                    ShimmerBlock(Modifier.width(220.dp).height(16.dp))
                    repeat(2) { ShimmerBlock(Modifier.fillMaxWidth(0.6f).height(16.dp)) }
                } else {
                    Text(
                        preview?.title ?: "Discover", maxLines = 2,
                        modifier = Modifier.fillMaxWidth(0.72f), overflow = TextOverflow.Ellipsis,
                        fontSize = if (compact) 26.sp else 38.sp,
                        lineHeight = if (compact) 30.sp else 42.sp, fontWeight = FontWeight.SemiBold,
                    )
                    if (preview == null) {
                        Text("Movies and TV shows, ready to explore.", color = Color(0xFFB8B8C5))
                    } else {
                        val type = if (preview.mediaType == MediaType.Movie) "Movie" else "TV Show"
                        // The rating is omitted when voteAverage is 0 or less. Otherwise it is
                        // formatted in the default locale, so 7.46 becomes "★ 7.5".
                        val rating = preview.voteAverage.takeIf { it > 0 }?.let { "★ %.1f".format(it) }
                        // Blank parts are dropped so no empty gaps appear. A movie with a blank
                        // year and no rating shows only "Movie".
                        Text(listOf(type, preview.year, rating ?: "").filter { it.isNotBlank() }.joinToString("    "), color = Color(0xFFCBCBD3), fontSize = 14.sp)
                        Text(preview.overview.ifBlank { "Choose a title to see more." }, color = Color(0xFFE0E0E6), fontSize = if (compact) 13.sp else 15.sp, lineHeight = if (compact) 18.sp else 21.sp, maxLines = if (compact) 2 else 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth(0.64f))
                    }
                }
            }
            // Only the Type selector holds the entry requester, so it takes focus on entry and after
            // the rail hands focus back.
            LazyRow(contentPadding = PaddingValues(end = 20.dp), horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp), content = DiscoverFilterRow(selectedCatalog, query, entry, chooseType, data, chooseCatalog, change, reset, compact))
            // Retry calls the same more callback that paging uses.
            if (data.error != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(data.error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, maxLines = 2)
                CinemaAction("Retry", more, Modifier.padding(end = 24.dp))
            }
            // When items are empty and an error is set, neither the loader nor the hint appears,
            // so an empty row sits under the error row.
            if (data.loading && data.items.isEmpty()) MediaRowLoadingSection()
            else if (data.items.isEmpty() && data.error == null) Text("No matches. Try another filter or reset your choices.", color = Color(0xFFCACAD2), modifier = Modifier.padding(top = 30.dp))
            else LazyRow(state = gridState, contentPadding = PaddingValues(top = 4.dp, end = 30.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Keys join media type and content key, because a movie and a show may share the same id.
                items(data.items, key = { "${it.mediaType.name}-${it.contentKey}" }) { item -> PosterTile(item, if (compact) 64.dp else 84.dp, { previewAsset = it }, open) }
            }
        }
        // The trailing lambda sends focus back to the Type selector when the rail releases it.
        PhantomNavigationRail(expanded, { expanded = it }) { entry.requestFocus() }
    }
}

/**
 * Shows the label and current value on a focusable button. Clicking it opens a dialog. In list
 * mode a click on an option commits it, while in free-text mode only Apply commits the typed text.
 * Every way of closing the dialog refocuses the button, so directional focus returns to where it
 * started.
 */
@Composable fun DiscoverSelector(label: String, value: String, options: List<String>, modifier: Modifier = Modifier, freeText: Boolean = false, select: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    val entry = remember { FocusRequester() }
    val shape = RoundedCornerShape(9.dp)
    // This reads the screen height, not the parent's constraints, so it can differ from the
    // compact flag in DiscoverContent.
    val compact = LocalConfiguration.current.screenHeightDp < 600
    // In compact mode the minimum and maximum width are both 108dp, so every selector has the same
    // width.
    PhantomButton(
        onClick = { open = true }, modifier = modifier
            .widthIn(min = if (compact) 108.dp else 118.dp, max = if (compact) 108.dp else 240.dp)
            .height(if (compact) 54.dp else 60.dp)
            .focusRequester(entry),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // A non-filling weight lets long text shrink and ellipsize while the arrow keeps its
        // space, and short text does not stretch.
        Column(Modifier.weight(1f, false)) {
            Text(
                label, color = Color(0xFFAEB3C0), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                value, fontSize = if (compact) 13.sp else 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(6.dp))
        Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(18.dp), Color(0xFFB9BECA))
    }
    if (open) {
        val textEntry = remember { FocusRequester() }
        // This state lives inside the if (open) branch, so it leaves composition on close and the
        // text is rebuilt each time the dialog opens. The placeholder values "Any" and "Choose…"
        // start the field empty.
        var text by remember { mutableStateOf(if (value in listOf("Any", "Choose…")) "" else value) }
        PhantomDialog({ open = false; entry.requestFocus() }, { Text(label) }, {
            if (freeText) OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().focusRequester(textEntry), label = { Text(label) }, singleLine = true, shape = RoundedCornerShape(12.dp))
            else {
                // indexOf gives -1 when value is not an option, and coercing it maps that case to
                // the first option.
                val initial = options.indexOf(value).coerceAtLeast(0)
                // The list opens scrolled to the current value. That item alone carries textEntry,
                // so the focus request below lands on it.
                LazyColumn(state = rememberLazyListState(initial), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    itemsIndexed(options) { index, option ->
                        PhantomButton({ select(option); open = false; entry.requestFocus() }, Modifier.fillMaxWidth().height(48.dp).then(if (index == initial) Modifier.focusRequester(textEntry) else Modifier), selected = option == value, contentPadding = PaddingValues(16.dp, 12.dp)) { Text(option) }
                    }
                }
            }
        }, confirmButton = { if (freeText) CinemaAction("Apply", { select(text); open = false; entry.requestFocus() }, selected = true) }, dismissButton = { CinemaAction("Cancel", { open = false; entry.requestFocus() }) })
        // After one frame the dialog content is attached, and focus moves to the text field or to
        // the current option.
        LaunchedEffect(Unit) { withFrameNanos {}; textEntry.requestFocus() }
    }
}
