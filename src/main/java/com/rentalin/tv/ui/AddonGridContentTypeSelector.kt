/*
 * Turns a per-addon content-type function into an index-based one by looking each index up in
 * items.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.torrent.TorrentPreferences

import kotlin.jvm.functions.Function1

class AddonGridContentTypeSelector(
    private val contentType: (TorrentPreferences.Addon) -> Any?,
    private val items: List<TorrentPreferences.Addon>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
