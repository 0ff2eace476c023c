/*
 * Renders a column of labelled metadata lines for a title, read from the JSON text in the details'
 * addon meta field. The class parses that text once per composition and walks a fixed list of
 * keys, showing one line per key that has a value. DetailsFooter is the entry point: it builds the
 * class and invokes it in the caller's lazy item scope.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentalin.tv.data.MediaDetailsUi

import org.json.JSONObject

class CinemaTitlePageMetadataColumn(
    private val details: MediaDetailsUi
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Text that fails to parse yields an empty object, so every row is skipped instead of the
        // composition throwing.
        val metadata = runCatching { JSONObject(details.addonMeta) }.getOrElse { JSONObject() }
        val rows = listOf(
            "director" to "Director",
            "writer" to "Writer",
            "country" to "Country",
            "language" to "Language",
            "awards" to "Awards"
        )
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            rows.forEach { (key, label) ->
                // Array values are joined; anything else is read as a plain string.
                val raw = metadata.optJSONArray(key)?.let { array ->
                    (0 until array.length()).joinToString(", ") { index -> array.optString(index) }
                } ?: metadata.optString(key)
                // A missing key gives an empty string from optString, so that row is left out.
                if (raw.isNotBlank()) {
                    Text(
                        text = "$label  ·  $raw",
                        color = Color(0xFFB8B8C5),
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

@Composable
fun LazyItemScope.DetailsFooter(details: MediaDetailsUi) {
    CinemaTitlePageMetadataColumn(details)(this)
}
