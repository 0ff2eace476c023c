package com.rentalin.tv.data

/**
 * Default no-op callback that discards subtitle results.
 */
val onResultsSubtitlesResults: (List<SubtitleUi>) -> Unit = {}
