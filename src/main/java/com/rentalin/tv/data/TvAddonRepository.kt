/*
 * Reads and caches Stremio-style add-on data for the TV app: installed add-on manifests, add-on
 * directories, catalog pages, search, details metadata, episodes, stream sources and subtitles.
 * Blocking network and parsing work goes through io, which shares one two-permit semaphore, so all
 * these methods together run at most two such jobs at once. Manifests are cached by add-on id, and
 * preview catalog rows by catalog key, until clear is called. Details are built by details or
 * enrich, and later calls to episodes, enrichEpisodes, sources and subtitles read the add-on JSON
 * and content id stored on that MediaDetailsUi.
 */
package com.rentalin.tv.data

import android.content.Context
import android.util.LruCache
import com.rentalin.tv.torrent.AddonProtocol
import com.rentalin.tv.torrent.AddonRepository
import com.rentalin.tv.torrent.TorrentPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

class TvAddonRepository(internal val context: Context) {
    private val permits = Semaphore(2)
    /**
     * Holds up to 32 add-on manifests keyed by add-on id; validate writes here, and the least
     * recently used entry is dropped first.
     */
    internal val manifests = LruCache<String, TorrentPreferences.Addon>(32)
    /**
     * Holds up to 24 catalog rows keyed by catalog key, only filled and read when catalog is
     * called with preview set.
     */
    private val previews = LruCache<String, List<MediaItemUi>>(24)

    // Runs blocking addon work on the IO dispatcher, at most two jobs at a time.
    internal suspend fun <T> io(block: () -> T): T {
        // The permit is taken before the switch to the IO dispatcher and released in finally, so a
        // failing or cancelled block still frees its slot.
        permits.acquire()
        try {
            return withContext(Dispatchers.IO) { block() }
        } finally {
            permits.release()
        }
    }

    fun clear() {
        manifests.evictAll()
        previews.evictAll()
    }

    suspend fun installed(): List<TorrentPreferences.Addon> = coroutineScope {
        // Loads every configured add-on concurrently; awaitAll keeps the stored order, and one
        // failing load fails the whole coroutineScope.
        TorrentPreferences.addons(context).map { addon -> async { loadManifest(addon) } }.awaitAll()
    }

    /**
     * A validated add-on replaces any cached manifest with the same id.
     */
    suspend fun validate(url: String): TorrentPreferences.Addon = io(ValidateAddon(url)).also {
        manifests.put(it.id, it)
    }

    /**
     * Builds a JSON string of the add-on's fields; the full manifest under "info" is left out when
     * includeManifest is false.
     */
    fun configuration(addon: TorrentPreferences.Addon, includeManifest: Boolean = true) = JSONObject()
        .put("id", addon.id).put("manifest", addon.manifest).put("name", addon.name)
        .put("version", addon.version).put("description", addon.description)
        .apply { if (includeManifest) put("info", addon.info) }
        .toString()

    /**
     * The kind is lowercased into the path, so "Movie" requests .../all/movie.json.
     */
    suspend fun directory(kind: String): List<TorrentPreferences.Addon> = io {
        parseDirectory(
            AddonRepository.read("https://v3-cinemeta.strem.io/addon_catalog/all/${kind.lowercase()}.json")
        )
    }

    /**
     * Entries without a manifest object, or whose transportUrl normalize rejects, are skipped; the
     * id comes from stableId of the normalized url, and distinctBy keeps the first entry for each
     * id.
     */
    private fun parseDirectory(json: JSONObject) = json.optJSONArray("addons").objects().mapNotNull { item ->
        item.optJSONObject("manifest")?.let { manifest ->
            runCatching { AddonRepository.normalize(item.optString("transportUrl")) }.getOrNull()?.let { url ->
                TorrentPreferences.Addon(
                    TorrentPreferences.stableId(url), url, manifest.optString("name"),
                    manifest.optString("version"), manifest.optString("description")
                ).also { it.info = manifest }
            }
        }
    }.distinctBy { it.id }

    suspend fun addonDirectory(catalog: AddonCatalog, extras: Map<String, String>) = io {
        parseDirectory(AddonProtocol.request(catalog.addon, "addon_catalog", catalog.type, catalog.id, extras))
    }

    /**
     * For resource "catalog" the manifest's "catalogs" array is read, for any other value its
     * "addonCatalogs"; duplicates by key keep the first add-on's entry.
     */
    fun catalogs(addons: List<TorrentPreferences.Addon>, resource: String = "catalog") =
        addons.flatMap { addon ->
            addon.info.optJSONArray(if (resource == "catalog") "catalogs" else "addonCatalogs")
                .objects().map { AddonCatalog(addon, it.toString(), resource) }
        }.distinctBy { it.key }

    /**
     * Drops every catalog with an extra marked isRequired, so home rows are only catalogs that can
     * be fetched with no extras.
     */
    fun homeCatalogs(addons: List<TorrentPreferences.Addon>) =
        catalogs(addons).filter { catalog ->
            AddonProtocol.catalogExtras(catalog.json).objects().none { it.optBoolean("isRequired") }
        }

    suspend fun catalog(
        catalog: AddonCatalog,
        extras: Map<String, String> = emptyMap(),
        preview: Boolean = false,
    ): List<MediaItemUi> {
        // A preview hit returns the cached row with no request; non-preview calls always fetch and
        // never touch the cache.
        if (preview) previews.get(catalog.key)?.let { return it }
        return catalogPage(catalog, extras).first.also {
            if (preview) previews.put(catalog.key, it)
        }
    }

    suspend fun catalogPage(
        catalog: AddonCatalog,
        extras: Map<String, String> = emptyMap(),
    ): Pair<List<MediaItemUi>, Int> = io(CatalogPageRequest(catalog, extras))

    suspend fun search(query: String): List<MediaItemUi> = coroutineScope {
        // Only catalogs declaring a "search" extra are queried, each in its own coroutine; results
        // are deduplicated by type and content key, keeping the first in catalog order.
        catalogs(installed()).filter {
            AddonProtocol.catalogExtras(it.json).objects().any { extra -> extra.optString("name") == "search" }
        }.map {
            async { searchCatalog(it, query) }
        }.awaitAll()
            .flatten()
            .distinctBy { "${it.addonType}:${it.contentKey}" }
    }

    suspend fun details(item: MediaItemUi): MediaDetailsUi {
        // Unparseable stored metadata becomes an empty object instead of failing.
        val meta = runCatching { JSONObject(item.addonMeta) }.getOrDefault(JSONObject())
        val type = item.addonType.ifBlank { if (item.mediaType == MediaType.Tv) "series" else "movie" }
        val addons = installed()
        val details = io(DetailsMetadataRequest(addons, type, item, meta))
        val videos = details.optJSONArray("videos").objects().toList()
        // The identity is resolved from a copy carrying the fetched details, and its id becomes
        // the id of the returned details.
        val linked = LibraryIdentity(context).resolve(
            item.copy(addonMeta = details.toString())
        )
        // Here optString with a default falls back only when the key is absent, so an empty string
        // present in the add-on JSON is kept; enrich instead falls back on blank values.
        return MediaDetailsUi(
            id = linked.id,
            title = details.optString("name", item.title),
            originalTitle = item.title, overview = details.optString("description", item.overview),
            posterPath = details.optString("poster", item.posterPath.orEmpty()),
            backdropPath = details.optString("background", item.backdropPath.orEmpty()),
            releaseDate = details.optString("releaseInfo", item.releaseDate.orEmpty()),
            voteAverage = details.optString("imdbRating").toDoubleOrNull() ?: item.voteAverage,
            runtimeMinutes = details.optString("runtime").substringBefore(" ").toIntOrNull(),
            genres = details.optJSONArray("genres").strings(),
            mediaType = item.mediaType,
            cast = details.optJSONArray("cast").strings().map {
                CastMemberUi(0, it, null, null)
            },
            seasons = videos.groupBy { it.optInt("season", 1) }.toSortedMap().map { (season, items) ->
                SeasonUi(season, "Season $season", items.size, null)
            },
            contentId = item.contentKey,
            addonType = type,
            addonMeta = details.toString()
        )
    }

    suspend fun enrich(base: MediaDetailsUi): MediaDetailsUi {
        val addons = installed()
        // Returns the input unchanged when no installed add-on offers a meta resource or TMDB
        // gives no IMDb id.
        if (addons.none { AddonProtocol.supports(it, "meta", null, null) }) return base
        val type = if (base.mediaType == MediaType.Tv) "series" else "movie"
        val ids = Network.tmdbApi.externalIds(if (base.mediaType == MediaType.Tv) "tv" else "movie", base.id)
        val imdb = ids["imdb_id"] as? String ?: ""
        if (imdb.isBlank()) return base
        val meta = io(EnrichMetaRequest(addons, type, imdb))
        val enrichedSeasons = meta.optJSONArray("videos").objects()
            .groupBy { it.optInt("season", 1) }.map { (season, episodes) ->
                SeasonUi(season, "Season $season", episodes.size, null)
            }
        val enrichedCast = meta.optJSONArray("cast").strings()
            .map { CastMemberUi(0, it, null, null) }
        return base.copy(
            title = meta.optString("name").ifBlank { base.title },
            overview = meta.optString("description").ifBlank { base.overview },
            posterPath = meta.optString("poster").ifBlank { base.posterPath.orEmpty() },
            backdropPath = meta.optString("background").ifBlank { base.backdropPath.orEmpty() },
            voteAverage = meta.optString("imdbRating").toDoubleOrNull() ?: base.voteAverage,
            runtimeMinutes = meta.optString("runtime").let { Regex("""\d+""").find(it)?.value?.toIntOrNull() }
                ?: base.runtimeMinutes,
            genres = meta.optJSONArray("genres").strings().ifEmpty { base.genres },
            cast = base.cast + enrichedCast.filter { cast -> base.cast.none { it.name == cast.name } },
            seasons = (base.seasons + enrichedSeasons.filter { season ->
                base.seasons.none { it.seasonNumber == season.seasonNumber }
            }).sortedBy { it.seasonNumber },
            addonMeta = meta.toString()
        )
    }

    fun enrichEpisodes(
        details: MediaDetailsUi,
        season: Int,
        base: List<EpisodeUi>,
    ): List<EpisodeUi> {
        // Add-on episodes are matched to base episodes by episode number; a match overrides
        // blank-safe fields and always supplies videoId and inline streams.
        val addonEpisodes = episodes(details, season)
        val merged = base.map { episode ->
            val meta = addonEpisodes.firstOrNull { it.episodeNumber == episode.episodeNumber } ?: return@map episode
            episode.copy(
                title = meta.title.ifBlank { episode.title }, overview = meta.overview.ifBlank { episode.overview },
                stillPath = meta.stillPath?.takeIf { it.isNotBlank() } ?: episode.stillPath,
                videoId = meta.videoId, inlineStreams = meta.inlineStreams
            )
        }
        // Add-on episodes with numbers the base list lacks are appended, and the result is ordered
        // by episode number.
        val extra = addonEpisodes.filter { meta -> base.none { it.episodeNumber == meta.episodeNumber } }
        return (merged + extra).sortedBy { it.episodeNumber }
    }

    fun episodes(details: MediaDetailsUi, season: Int): List<EpisodeUi> =
        runCatching {
            // Episode numbers default to position plus one, so the third listed video without
            // "episode" becomes episode 3; any parse failure yields an empty list.
            JSONObject(details.addonMeta).optJSONArray("videos").objects()
                .filter { it.optInt("season", 1) == season }.mapIndexed { index, item ->
                    EpisodeUi(
                        index, season, item.optInt("episode", index + 1),
                        item.optString("title", item.optString("name", "Episode ${index + 1}")),
                        item.optString("overview"), item.optString("thumbnail"), null, item.optString("id"),
                        item.optJSONArray("streams")?.toString().orEmpty(),
                        item.optString("released").ifBlank { item.optString("air_date") }
                    )
                }
        }.getOrDefault(emptyList())

    /** The title's add-on content id: its own, or for a TMDB title its IMDb id from TMDB's external ids; blank when unknown. */
    suspend fun contentId(base: MediaDetailsUi): String = base.contentId.ifBlank {
        Network.tmdbApi.externalIds(
            if (base.mediaType == MediaType.Tv) "tv" else "movie", base.id
        )["imdb_id"] as? String ?: ""
    }

    suspend fun sources(base: MediaDetailsUi, episode: EpisodeUi?): List<SourceLink> {
        val addons = installed()
        if (addons.isEmpty()) return emptyList()
        val type = base.addonType.ifBlank { if (base.mediaType == MediaType.Tv) "series" else "movie" }
        val contentId = contentId(base)
        // An episode's own videoId wins; otherwise a series uses content:season:episode with
        // missing parts as 1, so "tt123" with no episode gives "tt123:1:1", and a movie uses the
        // content id.
        val videoId = episode?.videoId?.takeIf { it.isNotBlank() } ?: if (type == "series") {
            "$contentId:${episode?.seasonNumber ?: 1}:${episode?.episodeNumber ?: 1}"
        } else contentId
        // With no installed add-ons or no content id there is nothing to query, so the list is
        // empty.
        if (contentId.isBlank()) return emptyList()
        return sourcesForAddons(addons, episode, type, videoId, base)
    }

    suspend fun subtitles(
        base: MediaDetailsUi,
        episode: EpisodeUi?,
        source: SourceLink? = null,
        onResults: (List<SubtitleUi>) -> Unit = ignoreSubtitleResults,
    ): List<SubtitleUi> {
        val type = base.addonType.ifBlank { if (base.mediaType == MediaType.Tv) "series" else "movie" }
        val contentId = contentId(base)
        if (contentId.isBlank()) return emptyList()
        val videoId = episode?.videoId?.takeIf { it.isNotBlank() } ?: if (type == "series") {
            "$contentId:${episode?.seasonNumber ?: 1}:${episode?.episodeNumber ?: 1}"
        } else contentId
        // The results callback is passed through to the add-on subtitle lookup inside this
        // coroutine scope.
        return coroutineScope { subtitlesFromAddons(this@TvAddonRepository, onResults, type, videoId, source) }
    }

    companion object {
        // Stream hints that subtitle addons accept as extra arguments; a size is only sent when positive.
        internal fun subtitleExtras(stream: JSONObject): Map<String, String> {
            val hints = stream.optJSONObject("behaviorHints") ?: return emptyMap()
            return listOf("filename", "videoHash", "videoSize").mapNotNull { key ->
                hints.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let {
                    key to it
                }
            }.filter { (key, value) ->
                key != "videoSize" || (value.toLongOrNull() ?: 0L) > 0
            }.toMap()
        }

        fun media(m: JSONObject, fallbackType: String): MediaItemUi? {
            // Items without an id are dropped; the name falls back to the id and a missing or
            // unparseable rating to 0.0.
            val id = m.optString("id").takeIf { it.isNotBlank() } ?: return null
            // The type falls back only when the key is absent; "series" maps to TV, every other
            // type to a movie.
            val type = m.optString("type", fallbackType)
            return MediaItemUi(
                0, m.optString("name", id), m.optString("description"), m.optString("poster"),
                m.optString("background"), m.optString("releaseInfo"), m.optString("imdbRating").toDoubleOrNull() ?: 0.0,
                if (type == "series") MediaType.Tv else MediaType.Movie, contentId = id, addonType = type,
                addonMeta = m.toString()
            )
        }

        /**
         * A subtitle is kept only when AddonProtocol.http accepts its url, and its label joins
         * provider, language and subtitle id.
         */
        internal fun subtitle(json: JSONObject, provider: String): SubtitleUi? =
            if (AddonProtocol.http(json.optString("url"))) SubtitleUi(
                json.optString("url"), json.optString("lang"), "$provider · ${json.optString("lang")} ${json.optString("id")}"
            ) else null
    }
}
