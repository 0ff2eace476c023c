/*
 * Adapts a per-addon key function to the lazy grid's index form, looking each index up in items.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.torrent.TorrentPreferences

import kotlin.jvm.functions.Function1

class AddonGridKeySelector(
    private val key: (TorrentPreferences.Addon) -> Any,
    private val items: List<TorrentPreferences.Addon>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
