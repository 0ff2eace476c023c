/*
 * Builds the playable source links one addon offers for a title by combining streams fetched
 * through io with streams carried inline, then turning each into a SourceLink with request
 * headers, a description and subtitles. Any failure yields an empty list. Cancellation is rethrown
 * so the calling coroutine still stops.
 */
package com.rentalin.tv.data

import com.rentalin.tv.torrent.AddonMetadata
import com.rentalin.tv.torrent.AddonProtocol
import com.rentalin.tv.torrent.TorrentPreferences
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun TvAddonRepository.sourcesForAddon(
    episode: EpisodeUi?,
    addon: TorrentPreferences.Addon,
    type: String,
    id: String,
    details: MediaDetailsUi,
): List<SourceLink> = try {
    // A failed fetch leaves an empty list, so inline streams can still be used.
    val streams = try {
        io(StreamsRequest(addon, type, id))
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        emptyList()
    }
    // Streams embedded in the episode, or else in the addon metadata, are added to the fetched ones
    val inlineStreams = episode?.inlineStreams?.takeIf { it.isNotBlank() }
        ?: runCatching { JSONObject(details.addonMeta).optJSONArray("streams")?.toString() }.getOrNull()
    val response = if (inlineStreams != null) {
        // Inline streams are wrapped in a streams object so AddonProtocol.parse reads them like a
        // fetched response.
        streams + AddonProtocol.parse(addon, JSONObject().put("streams", AddonMetadata.streamsFor(inlineStreams, addon.id, "")))
    } else {
        streams
    }
    // Headers come from behaviorHints.proxyHeaders.request; a missing level gives an empty map and
    // an empty referer.
    response.map { source ->
        val headers = source.data.optJSONObject("behaviorHints")?.optJSONObject("proxyHeaders")?.optJSONObject("request")?.let { request ->
            request.keys().asSequence().associateWith { request.optString(it) }
        }.orEmpty()
        val subtitles = source.data.optJSONArray("subtitles").objects()
            .toMutableList()
        val subtitleExtras = TvAddonRepository.subtitleExtras(source.data)
        // Subtitles that TvAddonRepository.subtitle maps to null are left out.
        SourceLink(
            name = source.title,
            url = source.magnet,
            referer = headers["Referer"].orEmpty(),
            addonId = addon.id,
            direct = true,
            external = source.data.optString("externalUrl").isNotEmpty(),
            series = type == "series",
            headers = headers,
            description = listOf(source.details, source.summary).filter { it.isNotBlank() }.joinToString(" · "),
            subtitles = subtitles.mapNotNull { TvAddonRepository.subtitle(it, addon.name) },
            subtitleExtras = subtitleExtras,
        )
    }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        emptyList()
    }
