/*
 * Defers a streams lookup: invoking it asks one add-on for the playable sources of a title, by
 * type and id, and returns them as a list.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.AddonProtocol
import com.rentalin.tv.torrent.AddonRepository
import com.rentalin.tv.torrent.TorrentPreferences

/**
 * Holds addon, type and id so the streams request can run later as a block.
 */
internal class StreamsRequest(
    private val a: TorrentPreferences.Addon,
    private val type: String,
    private val id: String,
) : Function0<List<AddonRepository.Source>> {
    override fun invoke(): List<AddonRepository.Source> {
        return AddonProtocol.streams(a, type, id)
    }
}
