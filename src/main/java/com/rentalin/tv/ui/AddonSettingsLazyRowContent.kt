package com.rentalin.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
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
    private val url: MutableState<String>,
    private val showInstall: MutableState<Boolean>,
    private val catalog: MutableState<AddonCatalog?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(rowScope: LazyListScope) {
        rowScope.item { AddonInstallAction(installed, state, vm, addon) }
        // Configure actions appear only when behaviorHints.configurable is exactly true; a missing
        // object or key hides them.
        if (addon.info.optJSONObject("behaviorHints")?.optBoolean("configurable") == true) {
            rowScope.item { AddonConfigureAction(context, addon, url, showInstall) }
            rowScope.item { AddonReconfigureAction(addon, url, showInstall) }
        }
        // Browse entries are listed only for installed addons.
        if (installed) {
            val feed = vm.addonRepository.catalogs(listOf(addon))
            val catalogTag = vm.addonRepository.catalogs(listOf(addon), "addon_catalog")
            // Regular catalogs first, followed by the addon's own "addon_catalog" entries
            val catalogs = feed + catalogTag
            // Keys are catalog ids, so ids must be unique across both lists; Compose rejects
            // duplicate keys in one lazy list.
            rowScope.items(catalogs.size, key = { catalogs[it].id }, contentType = { null }, itemContent = { index ->
                val item = catalogs[index]
                CinemaAction("Browse " + item.json.optString("name", item.id), { catalog.value = item })
            })
        }
    }
}
