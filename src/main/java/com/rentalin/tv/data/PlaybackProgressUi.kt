/*
 * Saved playback position for one media item, with optional season and episode, plus derived
 * progress and resume text.
 */
package com.rentalin.tv.data

data class PlaybackProgressUi(
    val key: String,
    val item: MediaItemUi,
    val positionMs: Long,
    val durationMs: Long,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val updatedAt: Long = 0,
    val deleted: Boolean = false,
    val completed: Boolean = false
) {
    /**
     * Clamped to 0..1, and 0 when duration is not positive; for example, 30000 of 60000 ms gives
     * 0.5.
     */
    val percent: Float
        get() = if (durationMs > 0) (positionMs / durationMs.toFloat()).coerceIn(0f, 1f) else 0f
    /**
     * Uses the season form only when both numbers are set; otherwise the caption is plain Resume.
     */
    val resumeLabel: String
        get() = if (seasonNumber != null && episodeNumber != null) "Resume S$seasonNumber:E$episodeNumber" else "Resume"
}
