package com.rentalin.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.torrent.TorrentPreferences

/**
 * Row content for one addon, passed as a LazyListScope lambda.
 */
internal class AddonSettingsLazyRowContent(
    private val addon: TorrentPreferences.Addon,
    private val installed: Boolean,
    private val vm: RentaLinTvViewModel,
    private val state: RentaLinTvState,
    private val context: Context,
    private val onConfigure: (String) -> Unit,
    private val onBrowse: (AddonCatalog) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(rowScope: LazyListScope) {
        rowScope.item { AddonInstallItem(installed, state, vm, addon) }
        // Configure actions appear only when behaviorHints.configurable is exactly true; a missing
        // object or key hides them.
        if (addon.info.optJSONObject("behaviorHints")?.optBoolean("configurable") == true) {
            rowScope.item { ConfigureItem(context, addon, onConfigure) }
            rowScope.item { PasteLinkItem(addon, onConfigure) }
        }
        // Browse entries are listed only for installed addons.
        if (installed) {
            val feed = vm.addonRepository.catalogs(listOf(addon))
            val catalogTag = vm.addonRepository.catalogs(listOf(addon), "addon_catalog")
            // Regular catalogs first, followed by the addon's own "addon_catalog" entries
            val catalogs = feed + catalogTag
            // Keys are catalog keys (addon, resource, type and id), which stay unique across both
            // lists even when a movie and a series catalog share an id; Compose rejects duplicate
            // keys in one lazy list.
            rowScope.items(catalogs.size, key = { AddonCatalogKey(catalogs[it]) }, contentType = { null }, itemContent = { index ->
                val item = catalogs[index]
                CinemaAction("Browse " + item.json.optString("name", item.id), { onBrowse(item) })
            })
        }
    }
}
