package com.rentalin.tv.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects each object in the array into a list, skipping
 * non-object entries.
 */
internal fun JSONArray?.objects(): List<JSONObject> {
    // A null array yields an empty list instead of failing.
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

/** Collects every entry of the array, as a string, into a list. */
internal fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    // Every position is kept, so the output is as long as the array.
    return (0 until length()).map { optString(it) }
}
