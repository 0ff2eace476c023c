package com.rentalin.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentalin.tv.torrent.TorrentPreferences

/**
 * Renders one row of a lazy list of addons by index; idx must lie within items.
 */
internal class AddonSettingsItemContent(
    private val items: List<TorrentPreferences.Addon>,
    private val state: RentaLinTvState,
    private val model: RentaLinTvViewModel,
    private val context: Context,
    private val urlDelegate: MutableState<*>,
    private val showInstallDelegate: MutableState<Boolean>,
    private val catalogDelegate: MutableState<*>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int,
    ) {
        val addon =
            items[idx]
        // Matched by id, so a copy of the addon with other field values still counts as selected.
        val selected =
            state.addons.any {
                it.id ==
                        addon.id
            }
        AddonPanel {
            AddonSettingsPanel(
                addon = addon,
                selected = selected,
                model = model,
                state = state,
                context = context,
                urlDelegate = urlDelegate,
                showInstallDelegate = showInstallDelegate,
                catalogDelegate = catalogDelegate,
            )
        }
    }
}
