/*
 * One playable source: its URL with fallback URLs, request headers and subtitles, and flags for
 * direct, external and series handling.
 */
package com.rentalin.tv.data

/**
 * When no referer is passed, it defaults to the source URL itself.
 */
data class SourceLink(
    val name: String,
    val url: String,
    val referer: String = url,
    val alternateUrls: List<String> = emptyList(),
    val addonId: String = "",
    val direct: Boolean = false,
    val external: Boolean = false,
    val series: Boolean = false,
    val headers: Map<String, String> = emptyMap(),
    val description: String = "",
    val subtitles: List<SubtitleUi> = emptyList(),
    val subtitleExtras: Map<String, String> = emptyMap()
)
