/*
 * Exposes the torrent cache usage label as a suspend function for UI callers.
 */
package com.rentalin.tv.ui

import android.content.Context

import com.rentalin.tv.torrent.TorrentCache

internal suspend fun torrentUsageLabel(app: Context): String = TorrentCache.usageLabel(app)
