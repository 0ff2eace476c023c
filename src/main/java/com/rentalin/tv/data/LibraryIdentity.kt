/*
 * Finds a TMDB id for add-on items that lack a positive id. Successful lookups are kept in shared
 * preferences across launches, while misses go into a process-wide map that blocks retries for
 * sixty seconds.
 */
package com.rentalin.tv.data

import android.content.Context
import android.os.SystemClock
import androidx.core.content.edit
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class LibraryIdentity(context: Context) {
    private val cache = context.applicationContext.getSharedPreferences("library_identity", Context.MODE_PRIVATE)
    /** Looks up the TMDB id of an add-on item, caching hits and backing off for a minute after misses. */
    suspend fun resolve(item: MediaItemUi): MediaItemUi {
        // Items that already carry a positive id, or have no contentId to key on, are returned
        // unchanged.
        if (item.id > 0 || item.contentId.isBlank()) return item
        val key = "${item.mediaType}:${item.contentId}"
        val cached = cache.getInt(key, 0)
        if (cached == 0 && (retryAfter[key] ?: 0L) > SystemClock.elapsedRealtime()) return item
        if (cached != 0) return if (cached > 0) item.copy(id = cached) else item
        val meta = runCatching { JSONObject(item.addonMeta) }.getOrDefault(JSONObject())
        // moviedb_id takes priority over tmdb_id; a value that is non-numeric or not positive
        // becomes 0, which triggers the IMDb lookup below.
        var tmdbId = meta.optString("moviedb_id", meta.optString("tmdb_id")).toIntOrNull()?.takeIf { it > 0 } ?: 0
        val imdbId = item.contentId.takeIf { it.matches(Regex("tt[0-9]+")) }
            ?: meta.optString("imdb_id").takeIf { it.matches(Regex("tt[0-9]+")) }
        if (tmdbId == 0 && imdbId != null) {
            tmdbId = try {
                withTimeoutOrNull(2_000) {
                    val response = Network.tmdbApi.findExternal(imdbId)
                    val key = if (item.mediaType == MediaType.Tv) "tv_results" else "movie_results"
                    // Only an unambiguous match counts: zero results or several results leave the
                    // id at 0.
                    val results = response[key] as? List<*>
                    ((results?.singleOrNull() as? Map<*, *>)?.get("id") as? Number)?.toInt()
                } ?: 0
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine still stops; other errors and
                // the two-second timeout count as a miss.
                throw e
            } catch (e: Exception) {
                0
            }
        }
        if (tmdbId > 0) cache.edit { putInt(key, tmdbId) } else retryAfter[key] = SystemClock.elapsedRealtime() + 60_000
        return if (tmdbId > 0) item.copy(id = tmdbId) else item
    }
    companion object { private val retryAfter = ConcurrentHashMap<String, Long>() }
}
