/*
 * Builds the TV shell and its top-level pages in Compose: a collapsible side rail for switching
 * sections, a root layout that places page content beside it, and the Settings and Library pages.
 * The rail reaches the shared state and view model through a composition local, while the pages
 * take them as parameters. Navigation and preference actions go to the view model or to
 * PlaybackPreferences, and the UI reflects the state that comes back. Focus drives the rail: focus
 * entering it expands it, and focus entering the page content collapses it. Local choices such as
 * the open settings category or the sign-in dialog live in remembered state.
 */
package com.rentalin.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentalin.tv.R
import com.rentalin.tv.data.contentKey
import com.rentalin.tv.torrent.PlaybackPreferences
import com.rentalin.tv.ui.theme.SupporterColors

/**
 * Bundles the screen state and view model so the rail can read both from one composition local
 * instead of taking them as parameters.
 */
data class TvNavigation(
    val state: RentaLinTvState,
    val vm: RentaLinTvViewModel
)

/**
 * Defaults to null, so a composable reading it outside a provider gets null and the rail draws
 * nothing. Because it is static, changing the provided value recomposes the whole provided
 * subtree, not just the readers.
 */
val LocalTvNavigation = staticCompositionLocalOf<TvNavigation?> { null }

/**
 * Side rail with one entry per top-level destination. Its width switches between 76 dp and 220 dp
 * on `expanded`, which the parent owns; the rail reports focus through `expand` and uses `exit` to
 * hand focus back to the content.
 */
@Composable
fun PhantomNavigationRail(expanded: Boolean, expand: (Boolean) -> Unit, exit: () -> Unit) {
    // Without a provided TvNavigation, the rail returns before emitting anything.
    val nav = LocalTvNavigation.current ?: return; val s = nav.state; val vm = nav.vm
    // Each selected flag groups several sections under one tab; for example, Favorites, Board,
    // Continue and History all light Library. Every tab except Search also requires search to be
    // closed, so while search is open only Search is selected.
    val destinations = listOf(
        Destination("Search", Icons.Filled.Search, s.searchOpen, vm::openSearch),
        Destination("Home", Icons.Filled.Home, s.section == AppSection.Home && !s.searchOpen, vm::loadHome),
        Destination("Discover", Icons.Filled.Explore, s.section in setOf(AppSection.Genres, AppSection.Movies, AppSection.Tv) && !s.searchOpen, vm::loadGenres),
        Destination("Library", Icons.Filled.VideoLibrary, s.section in setOf(AppSection.Favorites, AppSection.Board, AppSection.Continue, AppSection.History) && !s.searchOpen, vm::loadFavorites),
        Destination("Addons", Icons.Filled.Extension, s.section == AppSection.Addons && !s.searchOpen, vm::openAddons),
        Destination("Settings", Icons.Filled.Settings, s.section in setOf(AppSection.Settings, AppSection.Profile) && !s.searchOpen, vm::openSettings)
    )
    // hasFocus is true while any child holds focus, so moving D-pad focus onto an item expands the
    // rail and moving it away collapses it. The gradient fades to fully transparent at the right
    // edge, so the widened rail shades the content behind it instead of cutting it off.
    Column(Modifier.fillMaxHeight().width(if (expanded) 220.dp else 76.dp).focusGroup().onFocusChanged { expand(it.hasFocus) }.background(Brush.horizontalGradient(0f to Color(0xF5101116), .75f to Color(0xDD101116), 1f to Color(0x00101116))).padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Aligned to the start, so the logo stays in place whether the rail is collapsed or
        // expanded.
        Image(painterResource(R.drawable.ic_logo_small), "Phantom Movies", Modifier.align(Alignment.Start).padding(start = 17.dp).size(42.dp)); Spacer(Modifier.height(48.dp))
        // weight(1f) gives the items the remaining height, and the scroll keeps all six reachable
        // on short screens.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // After opening a destination the rail collapses explicitly, since focus may still be
            // inside it. Any destination but Search leaves an open search, which would cover it.
            destinations.forEach { destination -> NavItem(destination.icon, destination.name, expanded, destination.selected, expand, exit) { if (destination.name != "Search") vm.closeSearch(); destination.open(); expand(false) } }
        }
    }
}

/**
 * Hosts a page beside the rail. The rail is drawn after the content box, so it sits on top; the 96
 * dp start padding clears the 76 dp collapsed rail, while the 220 dp expanded rail overlays part
 * of the page.
 */
@Composable
fun RootPage(content: @Composable () -> Unit) {
    // The requester is attached to the content box, not the rail. The rail's exit callback calls
    // it to send focus back to the page.
    var expanded by remember { mutableStateOf(false) }; val railRequester = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Focus landing anywhere in the page collapses the rail, the counterpart of the rail
        // expanding when it gains focus.
        Box(Modifier.fillMaxSize().padding(start = 96.dp, end = 24.dp).focusRequester(railRequester).focusGroup().onFocusChanged { if (it.hasFocus) expanded = false }) { content() }
        PhantomNavigationRail(expanded, { expanded = it }) { railRequester.requestFocus() }
    }
}

/**
 * Two-pane settings screen, with the category list on the left and the selected category's panels
 * on the right.
 */
@Composable
fun TvSettingsPage(state: RentaLinTvState, vm: RentaLinTvViewModel, googleSignIn: () -> Unit) {
    // The starting category is chosen only on first composition: arriving with section Profile
    // opens "My profile", and anything else opens "Playback". Later changes to state.section don't
    // move it, because remember has no key.
    val defaultSection = if (state.section == AppSection.Profile) "My profile" else "Playback"; var section by remember { mutableStateOf(defaultSection) }
    // Back from any category returns Home rather than to a previous category.
    BackHandler { vm.loadHome() }
    val categories = listOf("My profile", "Playback", "Subtitles", "Audio", "Advanced", "About")
    Column(Modifier.fillMaxSize().padding(top = 28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Settings", Modifier.padding(start = 20.dp, bottom = 24.dp), style = MaterialTheme.typography.headlineLarge)
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.width(210.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // Picking a category only changes the local section; nothing is sent to the view
                // model.
                categories.forEach { category -> SettingsCategory(category, section == category) { section = category } }
            }
            // Keying on section discards the right pane's composition for each category, so its
            // scroll position and any state remembered inside the panels start fresh on every
            // category change.
            key(section) {
                Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(end = 24.dp, bottom = 48.dp), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
                    Text(section, style = MaterialTheme.typography.headlineMedium)
                    // "About" has no entry of its own and falls to the else text, which is the
                    // same line Playback uses.
                    Text(when (section) { "Playback" -> "Make Phantom Movies yours."; "Audio" -> "Choose the languages you prefer to hear."; "Subtitles" -> "Make every line easy to read."; "Advanced" -> "Fine-tune playback for your device."; "My profile" -> "Your profile and watch history, across your devices."; else -> "Make Phantom Movies yours." }, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Playback shows its own toggles followed by the shared PlaybackOptions list.
                    // Subtitles, Audio and Advanced show only PlaybackOptions for their name, and
                    // the else branch is About.
                    when (section) {
                        "My profile" -> { SettingsProfileCard(state, vm, googleSignIn); TrackingAccountControls() }
                        "Playback" -> { PlaybackSettingsContent(); SettingsPanel { PlaybackOptions("Playback") } }
                        "Subtitles", "Audio", "Advanced" -> SettingsPanel { PlaybackOptions(section) }
                        else -> { SettingsPanel { Text("Phantom Movies TV", style = MaterialTheme.typography.titleLarge); Text("Version 1.4.6", color = MaterialTheme.colorScheme.onSurfaceVariant); CinemaAction(if (state.updateChecking) "Checking…" else "Check for updates", { vm.checkForUpdate() }, enabled = !state.updateChecking) }
                            // While state.updateChecking is set, the update button is disabled and
                            // relabelled, so it can't start another check from here.
                            SettingsPanel { Text("Report a problem", style = MaterialTheme.typography.titleLarge); ReportingSettings() } }
                    }
                }
            }
        }
    }
}
/**
 * Rounded surface card shared by the settings and library pages, laying its content out in a
 * column with 18 dp gaps.
 */
@Composable internal fun SettingsPanel(content: @Composable ColumnScope.() -> Unit) { Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).border(1.dp, Color.White.copy(.06f), RoundedCornerShape(12.dp)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start, content = content) }
/**
 * Each preference is read once from PlaybackPreferences into remembered state. After that, the
 * stored value and the local copy stay in step only through the click handlers below, which write
 * the store first and then flip the local value.
 */
@Composable private fun PlaybackSettingsContent() { val context = LocalContext.current; val autoNext = remember { mutableStateOf(PlaybackPreferences.autoNext(context)) }; val background = remember { mutableStateOf(PlaybackPreferences.background(context)) }; val profile = remember { mutableIntStateOf(PlaybackPreferences.profile(context)) }
    Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.Start) {
        // Both toggles use !value for the store and for the local flip, so the stored and
        // displayed values receive the same new setting.
        SettingsPanel { Text("Episodes", style = MaterialTheme.typography.titleLarge); SettingToggle("Play next episode", "Continue automatically when an episode ends", autoNext.value) { PlaybackPreferences.setAutoNext(context, !autoNext.value); autoNext.value = !autoNext.value } }
        SettingsPanel {
            Text("Torrent playback", style = MaterialTheme.typography.titleLarge)
            SettingToggle("Background playback", "Keep the torrent active when leaving the player", background.value) { PlaybackPreferences.setBackground(context, !background.value); background.value = !background.value }
            Text("Performance", style = MaterialTheme.typography.titleMedium)
            // The highlighted chip is the one whose value equals the remembered profile, which
            // each pick updates together with the store.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(PlaybackPreferences.PerformanceProfile.entries) { option -> CinemaAction(option.label, { PlaybackPreferences.setProfile(context, option.value); profile.intValue = option.value }, selected = option.value == profile.intValue) } }; Text("Applies to the next stream.", color = MaterialTheme.colorScheme.onSurfaceVariant); TorrentCacheOptions() } } }
/**
 * The whole row is one button that takes the click. The Switch gets a null change callback, so it
 * only displays the value and cannot itself be toggled.
 */
@Composable private fun SettingToggle(label: String, description: String, value: Boolean, click: () -> Unit) { PhantomButton(click, Modifier.fillMaxWidth()) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) { Text(label, style = MaterialTheme.typography.titleMedium); Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }; Switch(value, null, Modifier.padding(start = 16.dp)) } }

/**
 * Library screen: section tabs, any sync errors, then one grid of every title in the current rows.
 * Back returns Home.
 */
@Composable fun LibraryPage(state: RentaLinTvState, vm: RentaLinTvViewModel) {
    BackHandler { vm.loadHome() }
    Column(Modifier.fillMaxSize().padding(start = 20.dp, top = 28.dp), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
        Text("Library", style = MaterialTheme.typography.headlineLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            CinemaAction("Favorites", { vm.loadFavorites() }, selected = state.section == AppSection.Favorites || state.section == AppSection.Board)
            CinemaAction("Continue watching", { vm.loadContinueWatching() }, selected = state.section == AppSection.Continue)
            CinemaAction("History", { vm.loadWatchHistory() }, selected = state.section == AppSection.History)
        }
        // Cloud sync failures of favourites and watch history; both clear once a retry gets through.
        listOfNotNull(state.favoriteSyncError, state.historySyncError).forEach { ErrorText(it) }
        // Titles from all rows are merged and deduplicated on mediaType plus contentKey. The same
        // string keys the grid items, and lazy grids reject duplicate keys, so both must use
        // exactly this key. A title that appears in two rows shows once, while two items that
        // share a contentKey but differ in mediaType both stay.
        val titles = state.rows.flatMap { it.items }.distinctBy { "${it.mediaType}:${it.contentKey}" }
        when {
            // The when has no else: with titles present, neither branch applies, and the grid
            // below is composed in every case.
            state.loading -> MediaRowLoadingSection()
            titles.isEmpty() -> SettingsPanel {
                // The empty panel differs for signed-out users, who also get a shortcut to the
                // profile settings.
                Text(if (state.currentUser == null) "Your library, on every screen" else "Nothing here yet", style = MaterialTheme.typography.titleLarge)
                Text(if (state.currentUser == null) "Sign in from Settings → My profile to sync with your phone." else "Saved titles and your viewing activity will appear here.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // openSettings runs before openProfile. TvSettingsPage opens on "My profile" only
                // if state.section is Profile when it first composes.
                if (state.currentUser == null) CinemaAction("My profile", { vm.openSettings(); vm.openProfile() })
            }
        }
        // Adaptive cells fit as many columns of at least 142 dp as the width allows.
        LazyVerticalGrid(GridCells.Adaptive(142.dp), contentPadding = PaddingValues(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            items(titles, key = { "${it.mediaType}:${it.contentKey}" }) { item ->
                MediaPoster(item, onClick = { vm.openDetails(item) })
            }
        }
    }
}
/**
 * Category row with its own focus styling. The click indication is null, so the fill and the 2 dp
 * primary border are the only focus cue, and focus takes priority over selection when choosing the
 * fill. onFocusChanged comes before clickable, so it observes the focus target that clickable
 * adds. The icon falls back to Info for About or any other unlisted name.
 */
@Composable private fun SettingsCategory(name: String, selected: Boolean, click: () -> Unit) { var focused by remember { mutableStateOf(false) }; val icon = when (name) { "My profile" -> Icons.Filled.Person; "Playback" -> Icons.Filled.PlayCircle; "Subtitles" -> Icons.Filled.Subtitles; "Audio" -> Icons.Filled.VolumeUp; "Advanced" -> Icons.Filled.Tune; else -> Icons.Filled.Info }; val background = when { focused -> SupporterColors.focusedSurface; selected -> Color(0xFF242428); else -> Color.Transparent }; val interaction = remember { MutableInteractionSource() }; Row(Modifier.fillMaxWidth().background(background, RoundedCornerShape(12.dp)).border(if (focused) 2.dp else 0.dp, if (focused) MaterialTheme.colorScheme.primary else Color.Transparent, RoundedCornerShape(12.dp)).onFocusChanged { focused = it.isFocused }.clickable(interaction, null, onClick = click).padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) { Icon(icon, null, Modifier.size(22.dp), tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant); Text(name, fontSize = 16.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) } }
/**
 * When signed in, shows the account panel inline; otherwise it shows a prompt whose button opens a
 * sign-in dialog.
 */
@Composable private fun SettingsProfileCard(state: RentaLinTvState, vm: RentaLinTvViewModel, googleSignIn: () -> Unit) { var signIn by remember { mutableStateOf(false) }
    if (state.currentUser != null) ProfileAccountPanel(state.currentUser, state.authLoading, state.authMessage, vm::signIn, vm::createAccount, googleSignIn, vm::signOut, vm::dismissAuthMessage) else SettingsPanel { Text("Your Phantom profile", style = MaterialTheme.typography.titleLarge); Text("Sync your library and Continue Watching with your phone.", color = MaterialTheme.colorScheme.onSurfaceVariant); CinemaAction("Sign in to Phantom", { signIn = true }) }
    // The dialog also requires that there is no current user, so a successful sign-in hides it
    // even though signIn is still true. Closing the dialog resets the flag.
    if (signIn && state.currentUser == null) PhantomDialog({ signIn = false }, { Text("Sign in") }, { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { ProfileAccountPanel(state.currentUser, state.authLoading, state.authMessage, vm::signIn, vm::createAccount, googleSignIn, vm::signOut, vm::dismissAuthMessage) } }, { Icon(Icons.Filled.Person, null) }, { CinemaAction("Close", { signIn = false }) }) }
