package com.rentalin.tv.data

import android.content.Context

import com.rentalin.tv.torrent.TrackingLibrary

import org.json.JSONArray
import org.json.JSONObject

/** Converts between local playback records / tracking rows and JSON. */
object TrackingBridge {
    /**
     * Lets Java callers use this as a static method.
     */
    @JvmStatic
    fun localHistory(c: Context): JSONArray {
        val array = JSONArray()
        // tmdbId comes from libraryKey, which is not numeric for add-on titles, so contentId,
        // addonType and addonMeta are written too. mediaType is written as "tv" or "movie"; item()
        // reads back any other value as Movie.
        LocalLibraryStore(c).localProgressRecords().forEach { record ->
            array.put(JSONObject()
                .put("key", record.key)
                .put("mediaType", if (record.item.mediaType == MediaType.Tv) "tv" else "movie")
                .put("tmdbId", record.item.libraryKey)
                .put("contentId", record.item.contentId)
                .put("addonType", record.item.addonType)
                .put("addonMeta", record.item.addonMeta)
                .put("title", record.item.title)
                .put("posterPath", record.item.posterPath)
                .put("backdropPath", record.item.backdropPath)
                .put("season", record.seasonNumber)
                .put("episode", record.episodeNumber)
                .put("positionMs", record.positionMs)
                .put("durationMs", record.durationMs)
                .put("progress", record.percent)
                .put("updatedAt", record.updatedAt)
                .put("deleted", record.deleted)
                .put("completed", record.completed))
        }
        return array
    }

    /**
     * Missing keys never throw: optInt gives 0 and optString gives "". Overview and releaseDate
     * are not written by localHistory, so they read back as "".
     */
    fun item(r: JSONObject): MediaItemUi {
        val tmdbId = r.optInt("tmdbId")
        // Rows without a contentId (tracking rows, older local rows) take a non-numeric tmdbId as it.
        val contentId = r.optString("contentId").takeIf { !it.isBlank() && it != "null" } ?: r.optString("tmdbId").takeIf { it.toIntOrNull() == null }.orEmpty()
        val title = r.optString("title")
        val overview = r.optString("overview")
        // A blank value or the literal "null" means no image
        val posterPath = r.optString("posterPath").takeIf { !it.isBlank() && it != "null" }
        val backdropPath = r.optString("backdropPath").takeIf { !it.isBlank() && it != "null" }
        val releaseDate = r.optString("releaseDate")
        val mediaType = if (r.optString("mediaType") == "tv") MediaType.Tv else MediaType.Movie
        // Season is kept only when episode > 0, so an episode of 0 yields neither number.
        return MediaItemUi(tmdbId, title, overview, posterPath, backdropPath, releaseDate, 0.0, mediaType, contentId = contentId, addonType = r.optString("addonType"), addonMeta = r.optString("addonMeta"), suggestedSeason = r.optInt("season").takeIf { r.optInt("episode") > 0 }, suggestedEpisode = r.optInt("episode").takeIf { it > 0 })
    }

    /**
     * Unlike item(), season is set for every "tv" row, even when episode is 0.
     */
    fun progress(r: JSONObject): PlaybackProgressUi {
        return PlaybackProgressUi(r.optString("key"), item(r),
            r.optLong("positionMs"), r.optLong("durationMs"),
            if (r.optString("mediaType") == "tv") r.optInt("season") else null,
            r.optInt("episode").takeIf { it > 0 }, r.optLong("updatedAt"),
            r.optBoolean("deleted"), r.optBoolean("completed"))
    }

    fun rows(c: Context, category: String): List<MediaItemUi> = TrackingLibrary.rows(c, category).map { item(it) }
}
