/*
 * Builds the Compose settings rows for playback preferences kept in the SharedPreferences from
 * PlaybackPreferences, plus the torrent cache controls. PlaybackOptions listens for any preference
 * change and bumps a counter that it publishes through LocalRevision. Each option row reads that
 * local, so after a write the row recomposes and reads the preference again. The rows keep no copy
 * of the value and write back with apply(). ChoiceOption opens a dialog and focuses the current
 * entry after a frame, while TorrentCacheOptions keeps its own remembered state, polls the cache
 * usage, and starts a cache clear.
 */
package com.rentalin.tv.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.rentalin.tv.torrent.PlaybackPreferences
import com.rentalin.tv.torrent.TorrentCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Bumped whenever a playback preference changes so option rows re-read their values.
private val LocalRevision = compositionLocalOf { 0 }

/**
 * Chooses the rows by section name, and any name not matched falls to the else branch. The
 * revision counter lives in remember, so it survives recomposition and only the listener changes
 * it.
 */
@Composable
fun PlaybackOptions(section: String) {
    val context = LocalContext.current
    val revision = remember { mutableIntStateOf(0) }
    // Keyed on context, so a new context unregisters the old listener and registers a fresh one.
    // The onDispose lambda captures the listener, which keeps a strong reference for as long as it
    // is registered.
    DisposableEffect(context) {
        val prefs = PlaybackPreferences.prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            revision.intValue++
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Reading revision.intValue here ties this scope to the counter, so every preference change
    // supplies a new LocalRevision value to the rows.
    CompositionLocalProvider(LocalRevision provides revision.intValue) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        when (section) {
            "Subtitles" -> {
                LanguageOption("Preferred language", "subtitle_language")
                LanguageOption("Secondary language", "subtitle_secondary")
                // Preview values come straight from preferences: an offset of 5 gives 5 × 1.4 = 7
                // dp of bottom padding, and a size of 100 gives 22 sp (200 gives 44 sp).
                Box(Modifier.fillMaxWidth().height(140.dp).background(Color(0xFF171720), RoundedCornerShape(20.dp)), contentAlignment = Alignment.BottomCenter) {
                    Text(
                        "This is a sample subtitle preview",
                        Modifier.padding(bottom = ((PlaybackPreferences.subtitleOffset(context) * 1.4f).dp))
                            .background(Color(PlaybackPreferences.subtitleBackground(context)))
                            .padding(8.dp),
                        color = Color(PlaybackPreferences.subtitleColor(context)),
                        fontSize = ((PlaybackPreferences.subtitleSize(context) * 22f) / 100f).sp,
                        style = LocalTextStyle.current.copy(shadow = Shadow(Color(PlaybackPreferences.subtitleOutline(context)), blurRadius = 3f)),
                    )
                }
                // Percent scale with default 100, range 50 to 200, in steps of 10.
                NumberOption("Size", "subtitle_size", 100, 50, 200, 10, "%")
                // Percent offset with default 5, range 0 to 40, in steps of 1.
                NumberOption("Vertical offset", "subtitle_offset", 5, 0, 40, 1, "%")
                ColorOption("Text color", "subtitle_color", Color.White.toArgb())
                ColorOption("Outline color", "subtitle_outline", Color.Black.toArgb())
                ColorOption("Background color", "subtitle_background", Color.Transparent.toArgb())
            }
            "Audio" -> {
                LanguageOption("Preferred language", "audio_language")
                LanguageOption("Secondary language", "audio_secondary")
            }
            "Advanced" -> {
                BooleanOption("Hardware-accelerated decoding", "hardware_decode", defaultValue = true)
                BooleanOption("Torrent background playback", "background_torrent", defaultValue = true)
                Text("Decoder changes apply to the next stream.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            "Connected accounts" -> AndroidView(
                factory = { viewContext -> TrackingViewFactory(viewContext) },
                modifier = Modifier.fillMaxWidth(),
            )
            else -> {
                // Default 10 seconds, range 5 to 60, in steps of 5.
                NumberOption("Seek duration", "seek_seconds", 10, 5, 60, 5, " s")
                BooleanOption("Skip Intro button · IntroDB", "intro_db", defaultValue = true)
            }
        }
    }
    }
}

@Composable
private fun BooleanOption(title: String, key: String, defaultValue: Boolean) {
    // The value is discarded; the read only subscribes this row to revision changes. Preference
    // reads are not observable state, so without it the row could show a stale value.
    LocalRevision.current
    val context = LocalContext.current
    val current = PlaybackPreferences.prefs(context).getBoolean(key, defaultValue)
    SettingsValueRow(title, if (current) "On" else "Off") {
        // Writes the inverse of the value read at composition. The change listener then bumps the
        // revision, and the row shows the new value.
        PlaybackPreferences.prefs(context).edit().putBoolean(key, !current).apply()
    }
}

@Composable
private fun NumberOption(title: String, key: String, default: Int, min: Int, max: Int, step: Int, unit: String) {
    LocalRevision.current
    val context = LocalContext.current
    val value = PlaybackPreferences.prefs(context).getInt(key, default)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(title, Modifier.weight(1f))
        // Clamped at the bounds: for seek with step 5, a value of 5 disables "−", and 60 disables
        // "+". A stored value off the step grid snaps to the bound instead of to the grid.
        CinemaAction("−", { PlaybackPreferences.prefs(context).edit().putInt(key, (value - step).coerceAtLeast(min)).apply() }, enabled = value > min)
        Text("$value$unit")
        CinemaAction("+", { PlaybackPreferences.prefs(context).edit().putInt(key, (value + step).coerceAtMost(max)).apply() }, enabled = value < max)
    }
}

@Composable
private fun LanguageOption(title: String, key: String) {
    LocalRevision.current
    val context = LocalContext.current
    // Only index 0 is swapped. The subtitle key gets "Off" stored as "off", and the audio key gets
    // "Automatic" stored as an empty code. The secondary keys keep "None".
    val values = languages.mapIndexed { index, item ->
        when {
            index == 0 && key == "subtitle_language" -> "Off" to "off"
            index == 0 && key == "audio_language" -> "Automatic" to ""
            else -> item
        }
    }
    val current = PlaybackPreferences.language(context, key)
    // Matches the stored code to a display name, so "fr" shows "French". A code that is not in the
    // list is shown as the raw code.
    val currentName = values.firstOrNull { it.second == current }?.first ?: current
    ChoiceOption(title, currentName, values.map { it.first }) { index ->
        PlaybackPreferences.prefs(context).edit().putString(key, values[index].second).apply()
    }
}

@Composable
private fun ColorOption(title: String, key: String, default: Int) {
    LocalRevision.current
    val context = LocalContext.current
    // Colors are stored as ARGB ints, and the stored int is compared with these entries.
    val colors = listOf(
        "White" to Color.White.toArgb(),
        "Black" to Color.Black.toArgb(),
        "Yellow" to 0xFFFFFF00.toInt(),
        "Red" to 0xFFD6192B.toInt(),
        "Transparent" to Color.Transparent.toArgb(),
        "Black 60%" to 0x99000000.toInt(),
    )
    // A stored int that matches no entry is labelled "Custom". ChoiceOption then finds no index,
    // so its dialog starts at the first color and checks nothing.
    val current = PlaybackPreferences.prefs(context).getInt(key, default).let { value -> colors.firstOrNull { it.second == value }?.first ?: "Custom" }
    ChoiceOption(title, current, colors.map { it.first }) { index ->
        PlaybackPreferences.prefs(context).edit().putInt(key, colors[index].second).apply()
    }
}

@Composable
private fun ChoiceOption(title: String, value: String, options: List<String>, onSelected: (Int) -> Unit) {
    // Open state is remembered per row, and the dialog exists only while it is true.
    var open by remember { mutableStateOf(false) }
    SettingsValueRow(title, value) { open = true }
    if (open) {
        // The lookup is by label, and a miss (-1) is coerced to 0 so the list scroll and the focus
        // target stay valid.
        val current = options.indexOf(value).coerceAtLeast(0)
        val selectionFocus = remember { FocusRequester() }
        PhantomDialog(
            onDismissRequest = { open = false },
            title = { Text(title) },
            text = {
                LazyColumn(
                    state = rememberLazyListState(current),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Labels serve as lazy list keys. Compose requires these keys to be unique, so
                    // each options list needs distinct labels.
                    itemsIndexed(options, key = { _, option -> option }) { index, option ->
                        PhantomButton(
                            onClick = {
                                onSelected(index)
                                open = false
                            },
                            selected = option == value,
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (index == current) Modifier.focusRequester(selectionFocus) else Modifier),
                        ) {
                            Text(option, Modifier.weight(1f))
                            if (option == value) Icon(Icons.Filled.Check, null, Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
                        }
                    }
                }
                LaunchedEffect(Unit) { selectionFocus.requestFocusSafely() }
            },
            dismissButton = { CinemaAction("Cancel", { open = false }) },
        )
    }
}

/**
 * Waits a frame so the lazy list has placed the option, then focuses it. An option that is still
 * not attached leaves focus where it is instead of throwing.
 */
internal suspend fun FocusRequester.requestFocusSafely() {
    try { requestFocusAfterFrame(this) } catch (_: IllegalStateException) { }
}

@Composable
private fun SettingsValueRow(title: String, value: String, onClick: () -> Unit) {
    PhantomButton(onClick, Modifier.fillMaxWidth()) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The accent color applies only to the exact text "On". Every other value uses the muted
        // color.
        Text(value, color = if (value == "On") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(14.dp))
        Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun TorrentCacheOptions() {
    val context = LocalContext.current
    val application = context.applicationContext
    val scope = rememberCoroutineScope()
    // Read from TorrentCache once when first composed. Afterwards only this screen's selection
    // handler updates it.
    val selection = remember { mutableIntStateOf(TorrentCache.limitIndex(context)) }
    val clearAfter = remember { mutableStateOf(TorrentCache.clearAfter(context)) }
    val usage = remember { mutableStateOf("Checking…") }
    val clearing = remember { mutableStateOf(false) }
    val completionMessage = remember { mutableStateOf("") }

    // Refresh the cache usage label every ten seconds.
    LaunchedEffect(Unit) {
        // Runs until this composable leaves composition, which cancels the coroutine. The label is
        // computed on the IO dispatcher with the application context, then assigned back on the
        // effect's context.
        while (true) {
            usage.value = withContext(Dispatchers.IO) { torrentUsageLabel(application) }
            delay(10_000)
        }
    }

    Text("Torrent cache", style = MaterialTheme.typography.titleMedium)
    // The same index reads LIMIT_LABELS and LIMITS_GB, so the two arrays are treated as parallel.
    // The stored preference is the gigabyte value, not the index.
    ChoiceOption("Cache limit", TorrentCache.LIMIT_LABELS[selection.intValue], TorrentCache.LIMIT_LABELS.toList()) { index ->
        selection.intValue = index
        PlaybackPreferences.prefs(context).edit().putInt("torrent_cache_gb", TorrentCache.LIMITS_GB[index]).apply()
    }
    SettingsValueRow("Clear after playback", if (clearAfter.value) "On" else "Off") {
        // Flips local state first, so the row updates at once, and then writes the new value to
        // preferences.
        clearAfter.value = !clearAfter.value
        PlaybackPreferences.prefs(context).edit().putBoolean("torrent_clear_after", clearAfter.value).apply()
    }
    Text(
        "The limit applies to the next torrent. The full video and a small overhead must fit. Older inactive videos are removed when space is needed. Automatic uses available device space.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Text("Clear after playback removes cached video when its session ends. Turn it off to keep video for reuse; Android may still reclaim cached files.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text("Torrent cache used · ${usage.value}")
    CinemaAction(
        label = if (clearing.value) "Clearing…" else "Clear cache now",
        onClick = {
            clearing.value = true
            scope.launch {
                refreshTorrentCache(application, completionMessage, usage, clearing)
            }
        },
        enabled = !clearing.value,
    )
    if (completionMessage.value.isNotEmpty()) Text(completionMessage.value, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Display name to language code. The first entry is a placeholder that LanguageOption replaces for
 * the preferred subtitle and audio keys.
 */
private val languages = listOf(
    "None" to "",
    "English" to "en",
    "Spanish" to "es",
    "French" to "fr",
    "German" to "de",
    "Italian" to "it",
    "Portuguese" to "pt",
    "Arabic" to "ar",
    "Chinese" to "zh",
    "Japanese" to "ja",
    "Korean" to "ko",
    "Hindi" to "hi",
    "Russian" to "ru",
    "Dutch" to "nl",
    "Polish" to "pl",
    "Turkish" to "tr",
    "Swedish" to "sv",
)
