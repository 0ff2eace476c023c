package com.rentalin.tv.ui

import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.torrent.AddonProtocol
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Extras named "skip" or "search" are not offered as filters.
fun AddonCatalog.discoverFilters(): List<DiscoverFilter> {
    val extras = AddonProtocol.catalogExtras(json)
    // Entries of extras that are not JSON objects are dropped.
    return (0 until extras.length()).mapNotNull { index ->
        extras.optJSONObject(index)?.let { extra ->
            val key = extra.optString("name")
            if (key in listOf("skip", "search")) {
                null
            } else {
                // When "options" is absent the range is empty, so the !! is never reached.
                val options = extra.optJSONArray("options")
                DiscoverFilter(
                    key,
                    (0 until (options?.length() ?: 0)).map { options!!.optString(it) },
                    extra.optBoolean("isRequired")
                )
            }
        }
    }
}

/**
 * Movies use primary_release_* keys and every other type uses first_air_date_*. An unrecognised
 * sort falls back to popularity.desc.
 */
fun discoverParameters(q: DiscoverQuery, type: MediaType, genre: Int?, page: Int): Map<String, String> {
    return buildMap {
        put("page", page.toString())
        put("include_adult", "false")
        put(
            "sort_by", when (q.sort) {
                "Newest" -> if (type == MediaType.Movie) {
                    "primary_release_date.desc"
                } else {
                    "first_air_date.desc"
                }
                "Top rated" -> "vote_average.desc"
                else -> "popularity.desc"
            }
        )
        if (q.sort == "Top rated") put("vote_count.gte", "100")
        genre?.let { put("with_genres", it.toString()) }
        // A blank year adds no year filter, and a non-blank year is passed through unchecked.
        if (q.year.isNotBlank()) {
            put(if (type == MediaType.Movie) "primary_release_year" else "first_air_date_year", q.year)
        }
        if (q.sort == "Newest") {
            val dateKey = if (type == MediaType.Movie) {
                "primary_release_date.lte"
            } else {
                "first_air_date.lte"
            }
            // Locale.US keeps the digits ASCII. Date() is formatted in the device's default time
            // zone.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            put(dateKey, today)
        }
    }
}
