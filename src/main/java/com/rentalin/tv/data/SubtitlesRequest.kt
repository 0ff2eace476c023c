/*
 * Collects one add-on's subtitles for a title as a deferred block that returns SubtitleUi items
 * labelled with the add-on's name.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.AddonProtocol
import com.rentalin.tv.torrent.TorrentPreferences

/**
 * Fetches the manifest first and caches the addon in repository.manifests for later calls.
 */
internal class SubtitlesRequest(private val addon: TorrentPreferences.Addon, private val repository: TvAddonRepository, private val type: String, private val id: String, private val source:SourceLink?) : () -> List<SubtitleUi> {
    override fun invoke(): List<SubtitleUi> {
        AddonProtocol.manifest(addon)
        repository.manifests.put(addon.id, addon)
        return if (!AddonProtocol.supports(addon, "subtitles", type, id)) {
            // An addon that does not declare subtitles for this type and id returns nothing
            // and is not queried.
            emptyList()
        } else {
            // The add-on is queried with the source's subtitleExtras, or with none when no source
            // is given; entries that TvAddonRepository.subtitle cannot turn into a SubtitleUi are
            // dropped.
            AddonProtocol.subtitles(addon, type, id, source?.subtitleExtras).optJSONArray("subtitles").objects()
                .mapNotNull { subtitle -> TvAddonRepository.subtitle(subtitle, addon.name) }
        }
    }
}
