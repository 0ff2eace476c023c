/*
 * Drives TvAddonRepository against add-on manifests after StandIns.start(). It covers validating
 * and installing, catalogs with paging and genre filters, directories, search, details and
 * episodes, enrichment of TMDB titles, stream links and subtitles. Installed add-ons are saved
 * through LocalLibraryStore and read back by a new repository, so every test goes through the
 * stored configuration rather than an in-memory list.
 */
package com.rentalin.tv.data

import android.app.Application
import com.rentalin.tv.stubs.StandIns
import com.rentalin.tv.torrent.SubtitleFile
import com.rentalin.tv.torrent.TorrentPreferences
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvAddonRepositoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Shares the test Application, so configurations saved here are what a later
     * TvAddonRepository(app) reads.
     */
    private val library = LocalLibraryStore(app)
    /**
     * Manifest URLs of the two add-ons the tests install. Both are asked for subtitles; films also
     * serves catalogs, meta and streams.
     */
    private val films = "https://addon.example/films/manifest.json"
    private val subs = "https://addon.example/subs/manifest.json"

    @Before
    fun start() = StandIns.start()

    /** Saves the configurations as the app's install and removal do; a new repository then reads them. */
    private fun save(repository: TvAddonRepository, addons: List<TorrentPreferences.Addon>): TvAddonRepository {
        // configuration() gives each add-on's JSON text. The array string replaces what was saved
        // before, so an empty list removes every add-on.
        library.saveAddonConfigurations(JSONArray(addons.map { JSONObject(repository.configuration(it)) }).toString())
        return TvAddonRepository(app)
    }

    private fun install(vararg urls: String): TvAddonRepository = runBlocking {
        // validate fetches and checks each manifest, and save then installs the results in the
        // given order.
        TvAddonRepository(app).let { repository -> save(repository, urls.map { repository.validate(it) }) }
    }

    @Test
    fun installedAddonListsItsCatalogsPagesThemAndIsRemoved() = runBlocking {
        val added = TvAddonRepository(app)
        val addon = added.validate(" stremio://addon.example/films/manifest.json ")
        // Appended to the already saved list, the way installing one more add-on does.
        val repository = save(added, TorrentPreferences.addons(app) + addon)
        val installed = repository.installed()
        assertEquals(listOf(films to "Example Films"), installed.map { it.manifest to it.name })
        // The catalog with a required genre is left off the home rows.
        assertEquals(listOf("Example Films · Popular films", "Example Films · Shows"), repository.homeCatalogs(installed).map { it.name })
        val popular = repository.catalogs(installed).first { it.id == "popular" }
        // count matches the four titles on this first page.
        val (page, count) = repository.catalogPage(popular)
        assertEquals(listOf("Harbor Lights", "Night Train to Oslo", "Paper Kites", "Laugh Track"), page.map { it.title })
        assertEquals(4, count)
        // A skip of 4 asks for what follows the first four, which leaves one title.
        assertEquals(listOf("Glass Mountain"), repository.catalogPage(popular, mapOf("skip" to "4")).first.map { it.title })
        // genre and skip combine: a skip of 1 passes the first drama, and single() insists that
        // exactly one remains.
        val drama = repository.catalogPage(popular, mapOf("genre" to "Drama", "skip" to "1")).first.single()
        assertEquals(listOf("tt1000003", "movie", "2025"), listOf(drama.contentKey, drama.addonType, drama.releaseDate))

        assertEquals(listOf("Example Films", "Example Subs"), repository.directory("Official").map { it.name })
        // The add-on's own addon_catalog catalog lists further add-ons, and addonDirectory reads
        // it with no extras.
        val picks = repository.catalogs(installed, "addon_catalog").single()
        assertEquals(listOf("Example Setup", "Example Subs"), repository.addonDirectory(picks, emptyMap()).map { it.name })

        // Removal saves the list without the add-on's id, leaving nothing installed.
        val removed = save(repository, TorrentPreferences.addons(app).filter { it.id != addon.id })
        assertEquals(emptyList<TorrentPreferences.Addon>(), removed.installed())
    }

    @Test
    fun onlyUsableAddonsInstallOrShowInTheDirectory() = runBlocking {
        val repository = TvAddonRepository(app)
        for ((url, message) in listOf(
            "https://addon.example/setup/manifest.json" to "Configure this addon on its website",
            "https://addon.example/unknown/manifest.json" to "HTTP 404",
        )) {
            // Both failures surface as IOException: one for a manifest that must be configured
            // first, one carrying the HTTP error status.
            try { repository.validate(url); fail(url) } catch (error: IOException) { assertTrue(error.message, error.message!!.contains(message)) }
        }
        // Entries without a manifest, over plain http or listed twice (stremio:// and https://) are dropped.
        val community = repository.directory("Community")
        assertEquals(listOf("Example Setup", "Example Subs"), community.map { it.name })
        assertEquals(listOf("https://addon.example/setup/manifest.json", subs), community.map { it.manifest })
        // Directory ids come from TorrentPreferences.stableId of the manifest URL, the same id
        // that sources later carry as addonId.
        assertEquals(TorrentPreferences.stableId(subs), community[1].id)
    }

    @Test
    fun searchAsksEverySearchableCatalog() = runBlocking {
        val found = install(films).search("night")
        // Matches from the films add-on's searchable movie and series catalogs, movie first.
        assertEquals(listOf("Night Train to Oslo", "Night Owls"), found.map { it.title })
        assertEquals(listOf("tt1000003", "tt9200002"), found.map { it.contentKey })
        assertEquals(listOf(MediaType.Movie, MediaType.Tv), found.map { it.mediaType })
    }

    @Test
    fun addonTitleOpensWithItsDetailsAndEpisodes() = runBlocking {
        val repository = install(films)
        // details follows the search result to its meta, which gives TMDB id 2002 next to the
        // IMDb-style content id.
        val details = repository.details(repository.search("quiet").single())
        assertEquals(2002, details.id)
        assertEquals(listOf("The Quiet Coast", "tt2000002", "series"), listOf(details.title, details.contentId, details.addonType))
        assertEquals(52, details.runtimeMinutes)
        assertEquals(listOf("Mystery", "Drama"), details.genres)
        // Seasons and episode counts are built from the add-on meta: three episodes in season 1,
        // two in season 2.
        assertEquals(listOf(1 to 3, 2 to 2), details.seasons.map { it.seasonNumber to it.episodeCount })
        val episodes = repository.episodes(details, 1)
        assertEquals(listOf("Breakwater", "Low Tide", "Lanterns"), episodes.map { it.title })
        // An episode's videoId joins content id, season and episode with colons.
        assertEquals("tt2000002:1:2", episodes[1].videoId)
        // Streams listed in the meta travel with the episode as inlineStreams text.
        assertTrue(episodes[1].inlineStreams.contains("quiet-coast-s1e2-recap.mp4"))

        // The same show opened from TMDB takes its second season and episode names from the add-on.
        val tmdb = PhantomRepository()
        val enriched = repository.enrich(tmdb.details(2002, MediaType.Tv))
        assertEquals(listOf(1, 2), enriched.seasons.map { it.seasonNumber })
        val merged = repository.enrichEpisodes(enriched, 1, tmdb.seasonEpisodes(2002, 1))
        assertEquals(listOf("Breakwater", "Low Tide", "Lanterns"), merged.map { it.title })
        // Each merged episode gets the add-on's videoId, so streams can be asked for it.
        assertEquals(listOf("tt2000002:1:1", "tt2000002:1:2", "tt2000002:1:3"), merged.map { it.videoId })
    }

    @Test
    fun streamsBecomeSourceLinks() = runBlocking {
        val repository = install(films, subs)
        val movie = repository.details(repository.search("harbor").single())
        val (torrent, direct) = repository.sources(movie, null)
        assertEquals("Example Films 1080p", torrent.name)
        // The info hash becomes a magnet URI, with the file index as x.file and each tracker
        // URL-encoded as tr.
        assertEquals("magnet:?xt=urn:btih:3b245504cf5f11bbdbe1201cea6a6bf45aee1bc0&x.file=1" +
            "&tr=udp%3A%2F%2Ftracker.example%3A1337%2Fannounce", torrent.url)
        assertEquals(TorrentPreferences.stableId(films), torrent.addonId)
        assertEquals(listOf("Example Films · 720p direct", "https://cdn.example/video/harbor-lights-720p.mp4"), listOf(direct.name, direct.url))
        assertEquals("https://addon.example/", direct.referer)
        // The stream's own request headers are kept, and their Referer is also copied into
        // referer.
        assertEquals(mapOf("Referer" to "https://addon.example/", "User-Agent" to "ExamplePlayer/2"), direct.headers)
        assertEquals(listOf(SubtitleUi("https://cdn.example/subs/harbor-lights.en.srt", "eng", "Example Films · eng inline-en")), direct.subtitles)
        // subtitleExtras keep the file name, hash and size, which later subtitle requests for this
        // stream send.
        assertEquals(mapOf("filename" to "harbor-lights-720p.mp4", "videoHash" to "8e245d9679d31e12", "videoSize" to "734003200"), direct.subtitleExtras)

        // An episode asks for its own video id; the streams in its meta come after the fetched ones.
        val show = repository.details(repository.search("quiet").single())
        val links = repository.sources(show, repository.episodes(show, 1)[1])
        assertEquals(listOf("Example Films 720p", "Example Films", "Example Films · Recap"), links.map { it.name })
        // series marks every link as belonging to an episode.
        assertTrue(links.all { it.series })
    }

    @Test
    fun tmdbTitlesAskForTheirImdbIdAndNoAddonsGiveNoSources() = runBlocking {
        val tmdb = PhantomRepository()
        val repository = install(films)
        val episode = tmdb.seasonEpisodes(2002, 1)[1]
        // A TMDB show has no content id, so its IMDb id is looked up first and then used to ask
        // the films add-on for S1E2.
        val links = repository.sources(tmdb.details(2002, MediaType.Tv), episode)
        assertEquals(listOf("magnet:?xt=urn:btih:c9e15763f722f23e98a29decdfae341b98d53056&x.file=4" +
            "&tr=udp%3A%2F%2Ftracker.example%3A1337%2Fannounce", "https://cdn.example/video/quiet-coast-s1e2.mp4"), links.map { it.url })
        val none = save(repository, emptyList())
        // With nothing installed, sources gives an empty list rather than failing.
        assertEquals(emptyList<SourceLink>(), none.sources(tmdb.details(1001, MediaType.Movie), null))
    }

    @Test
    fun subtitlesArriveAddonByAddonAndLoadAsFiles() = runBlocking {
        val repository = install(films, subs)
        val movie = repository.details(repository.search("harbor").single())
        val direct = repository.sources(movie, null)[1]
        val updates = mutableListOf<List<SubtitleUi>>()
        // Asked with the stream's hash, the first add-on has one match; the second has none and is asked again without.
        val found = repository.subtitles(movie, null, direct) { updates += it }
        assertEquals(2, updates.size)
        assertEquals(found, updates.last())
        // Gzip, zip and plain srt files are all kept.
        assertEquals(setOf("harbor-lights.en.srt.gz", "harbor-lights.en.zip", "harbor-lights.fr.srt", "harbor-lights.de.srt"),
            found.map { it.url.substringAfterLast('/') }.toSet())
        val hashed = found.single { it.url.endsWith(".gz") }
        assertEquals("Example Films · eng en-hash", hashed.label)

        // load fetches the file into the cache directory, unpacks the .gz and reports SubRip as
        // the mime type.
        val file = SubtitleFile.load(hashed.url, app.cacheDir)
        assertEquals("application/x-subrip", file.mime)
        assertEquals("1\n00:00:01,000 --> 00:00:03,000\nThe tide is coming in.\n\n2\n00:00:04,000 --> 00:00:06,000\nThat's enough, kid.",
            file.file.readText().trim())
    }

    @Test
    fun subtitlesWithoutAStreamAreAskedPlainlyAndOnlyHttpOnesKept() = runBlocking {
        val repository = install(films, subs)
        val movie = repository.details(repository.search("harbor").single())
        // Without a stream there is no hash or size to send, so each add-on is asked plainly.
        val found = repository.subtitles(movie, null)
        // The French file offered by both add-ons is listed once, the ftp one not at all.
        assertEquals(4, found.size)
        // Languages arrive as three-letter codes such as eng.
        assertEquals(setOf("eng", "fre", "ger"), found.map { it.language }.toSet())
        assertTrue(found.none { it.url.startsWith("ftp:") })
    }
}
