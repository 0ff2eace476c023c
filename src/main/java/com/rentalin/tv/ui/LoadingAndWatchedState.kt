/*
 * Builds the set of titles counted as watched and shows poster artwork with a loading placeholder.
 * rememberWatchedTitles merges the watched sets stored per tracking provider with local progress
 * entries, and rebuilds the set whenever a relevant preference changes. Preference listeners feed
 * a conflated channel, and a debounced loop drains it before each rebuild. LoadingPosterImage
 * layers a shimmer under the image until Coil reports success or error.
 */
package com.rentalin.tv.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.libraryKey
import com.rentalin.tv.torrent.TrackingAccounts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/**
 * Consumers outside any provider see an empty set, so no title is treated as watched.
 */
val LocalWatchedTitles = compositionLocalOf<Set<String>> { emptySet() }

@Composable
fun rememberWatchedTitles(key: String): Set<String> {
    val appContext = LocalContext.current.applicationContext
    // Wrapping in key() discards the produced state when the key changes, so the new key starts
    // from an empty set.
    return androidx.compose.runtime.key(key) {
    produceState(initialValue = emptySet(), appContext, key) {
        val store = LocalLibraryStore(appContext)
        val prefs = store.observedPreferences()
        val authPrefs = TrackingAccounts.prefs(appContext)
        // Conflated, so any number of change signals collapse into at most one pending rebuild.
        val changes = Channel<Unit>(Channel.CONFLATED)
        // A null key, which Android sends when preferences are cleared, also triggers a rebuild.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == null || changed == "history_keys" || changed.startsWith("progress_") || changed.endsWith("_watched") || changed.endsWith("_library") || changed.endsWith("_token")) changes.trySend(Unit)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        authPrefs.registerOnSharedPreferenceChangeListener(listener)
        // Queues the first build before any preference has changed.
        changes.trySend(Unit)
        try {
        for (change in changes) {
            delay(150L)
            // Coalesce bursts of preference changes into a single rebuild.
            while (changes.tryReceive().isSuccess) Unit
            val watched = withContext(Dispatchers.Default) {
            buildSet {
                listOf("trakt", "simkl").forEach { providerName ->
                    addAll(authPrefs.getStringSet("${providerName}_watched", emptySet()).orEmpty())
                }
                store.progressItems().forEach { item ->
                    if (item.completed || item.percent >= 0.9f) {
                        val prefix = if (item.item.mediaType == MediaType.Tv) "tv" else "movie"
                        add("$prefix:${item.item.libraryKey}")
                        // Each watched item can add two entries, such as "tv:" plus the library
                        // key and "tv:" plus the content id.
                        if (item.item.contentId.isNotBlank()) add("$prefix:${item.item.contentId}")
                    }
                }
            }
            }
            if (authPrefs == TrackingAccounts.prefs(appContext)) value = watched
        }
        } finally {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
            authPrefs.unregisterOnSharedPreferenceChangeListener(listener)
            changes.close()
        }
    }.value
    }
}

@Composable
fun LoadingPosterImage(artwork: String?, title: String, radius: Dp) {
    // Blank or null artwork starts out not loading, so no shimmer is shown for a missing image.
    val loading = remember(artwork) { mutableStateOf(!artwork.isNullOrBlank()) }
    Box(Modifier.fillMaxSize()) {
        if (loading.value) ShimmerBlock(Modifier.fillMaxSize(), radius)
        AsyncImage(
            model = artwork,
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            onLoading = { loading.value = !artwork.isNullOrBlank() },
            onSuccess = { loading.value = false },
            onError = { loading.value = false },
            contentScale = ContentScale.Crop,
        )
    }
}
