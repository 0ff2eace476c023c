/*
 * Tracks how many new episodes a library item has and shows that number as a small badge.
 * rememberNewEpisodeCount seeds its count from NewEpisodes.count, then listens to both the
 * tracking-account and library preferences. A change to the item's own new-episode key sets the
 * count straight away. A change to history, progress, watched, library or token keys bumps a
 * version, which relaunches NewEpisodes.refresh. EpisodeCountBadge takes the resulting number and
 * draws nothing unless it is positive.
 */
package com.rentalin.tv.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.libraryKey
import com.rentalin.tv.torrent.NewEpisodes
import com.rentalin.tv.torrent.TrackingAccounts
import com.rentalin.tv.ui.theme.SupporterColors

@Composable
fun rememberNewEpisodeCount(item: MediaItemUi): Int {
    val context = LocalContext.current
    val accountPrefs = TrackingAccounts.prefs(context)
    // Remembered per context and account prefs, so the store is built once rather than on every
    // recomposition, and the listener effect below keeps a stable key.
    val libraryPrefs = remember(context, accountPrefs) { LocalLibraryStore(context).observedPreferences() }
    val itemKey = item.libraryKey
    val supportsEpisodes = item.mediaType == MediaType.Tv
    // Non-TV items stay at 0 and never query NewEpisodes. The count resets when the item key or
    // account prefs change.
    var count by remember(itemKey, supportsEpisodes, accountPrefs) {
        mutableStateOf(if (supportsEpisodes) NewEpisodes.count(context, itemKey) else 0)
    }
    var changeVersion by remember(itemKey, accountPrefs) { mutableStateOf(0) }

    DisposableEffect(itemKey, supportsEpisodes, accountPrefs, libraryPrefs) {
        // One listener serves both preference files, so a key from either file is handled the same
        // way.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == "new_episodes_$itemKey") {
                count = if (supportsEpisodes) prefs.getInt(key, 0) else 0
            } else if (
                key == "history_keys" ||
                key?.startsWith("progress_") == true ||
                key?.endsWith("_watched") == true ||
                key?.endsWith("_library") == true ||
                key?.endsWith("_token") == true
            ) {
                // Bumping the version relaunches the refresh effect below.
                changeVersion += 1
            }
        }
        accountPrefs.registerOnSharedPreferenceChangeListener(listener)
        libraryPrefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            accountPrefs.unregisterOnSharedPreferenceChangeListener(listener)
            libraryPrefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    // Each change to changeVersion cancels the running refresh and starts a new one. The callback
    // writes straight into the remembered count.
    LaunchedEffect(itemKey, supportsEpisodes, accountPrefs, changeVersion) {
        if (supportsEpisodes) {
            NewEpisodes.refresh(context, itemKey) { count = it }
        }
    }
    return count
}

@Composable
fun EpisodeCountBadge(count: Int, modifier: Modifier = Modifier) {
    // Zero or negative counts render nothing, so callers can pass the count through unchecked.
    if (count <= 0) return
    Box(
        modifier = modifier
            .padding(start = 3.dp, top = 3.dp)
            .drawBehind {
                // Drawn after the 3dp start/top padding, this same-size translucent rectangle is
                // shifted 3dp up-left. It peeks out behind the solid background as an offset
                // layer.
                drawRoundRect(
                    color = Color(0x88FFFFFF),
                    topLeft = Offset(-3.dp.toPx(), -3.dp.toPx()),
                    size = size,
                    cornerRadius = CornerRadius(5.dp.toPx()),
                )
            }
            .background(Color(0xFFF5F5F7), RoundedCornerShape(5.dp))
            .semantics(mergeDescendants = false) { contentDescription = "$count new episodes" }
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) { Text(text = "+$count", color = SupporterColors.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}
