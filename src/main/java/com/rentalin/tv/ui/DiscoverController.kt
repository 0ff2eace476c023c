/*
 * Loads a paged, filterable list of titles for a discover screen, either from an installed addon
 * catalog or from the repository's discover call for movies and series. DiscoverController keeps
 * all screen state in one StateFlow; change, chooseCatalog and chooseType rewrite the query and
 * call reload, which cancels the running job, bumps a generation counter, clears results and calls
 * loadMore. loadMore fetches genres once, refreshes the catalog list, then fetches the next page
 * and merges it into items, dropping duplicates by media type and content key. Every state write
 * after a suspension first checks the generation token, so a superseded load never overwrites
 * newer state.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.PhantomRepository
import com.rentalin.tv.data.TvAddonRepository
import com.rentalin.tv.data.contentKey
import com.rentalin.tv.torrent.AddonProtocol
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Extras named "skip" or "search" are not offered as filters.
fun AddonCatalog.discoverFilters(): List<DiscoverFilter> {
    // The extras array may hold non-object entries; those become null and mapNotNull drops them.
    val extras = AddonProtocol.catalogExtras(json)
    return (0 until extras.length()).mapNotNull { index ->
        extras.optJSONObject(index)?.let { extra ->
            val key = extra.optString("name")
            if (key in listOf("skip", "search")) {
                null
            } else {
                // A missing options array gives an empty option list, so the non-null assertion
                // below only runs when the array exists.
                val options = extra.optJSONArray("options")
                DiscoverFilter(
                    key,
                    (0 until (options?.length() ?: 0)).map { options!!.optString(it) },
                    extra.optBoolean("isRequired")
                )
            }
        }
    }
}

/**
 * Builds the parameter map for repository.discover. For example, sort "Newest", type Tv, year
 * "2020" and page 2 give page=2, include_adult=false, sort_by=first_air_date.desc,
 * first_air_date_year=2020 and first_air_date.lte set to today.
 */
fun discoverParameters(q: DiscoverQuery, type: MediaType, genre: Int?, page: Int): Map<String, String> {
    return buildMap {
        put("page", page.toString())
        put("include_adult", "false")
        put(
            "sort_by", when (q.sort) {
                "Newest" -> if (type == MediaType.Movie) {
                    "primary_release_date.desc"
                } else {
                    "first_air_date.desc"
                }
                "Top rated" -> "vote_average.desc"
                else -> "popularity.desc"
            }
        )
        // Top-rated ordering only counts titles with at least 100 votes.
        if (q.sort == "Top rated") put("vote_count.gte", "100")
        // A null genre adds no genre filter at all.
        genre?.let { put("with_genres", it.toString()) }
        if (q.year.isNotBlank()) {
            put(if (type == MediaType.Movie) "primary_release_year" else "first_air_date_year", q.year)
        }
        // Newest ordering is capped at today, so titles dated in the future are not listed first.
        if (q.sort == "Newest") {
            val dateKey = if (type == MediaType.Movie) {
                "primary_release_date.lte"
            } else {
                "first_air_date.lte"
            }
            // Locale.US keeps the digits in plain yyyy-MM-dd form; the date follows the device's
            // default time zone.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            put(dateKey, today)
        }
    }
}

class DiscoverController(
    private val scope: CoroutineScope,
    private val repository: PhantomRepository,
    private val addons: TvAddonRepository
) {
    private val mutable = MutableStateFlow(DiscoverState())
    val state: StateFlow<DiscoverState> = mutable.asStateFlow()
    /**
     * The first open runs a full reload; later opens only refresh the catalog list.
     */
    private var opened = false
    private var job: Job? = null
    /**
     * Each reload increments this; a launched load keeps its value as a token and discards its
     * results once the two differ.
     */
    private var generation = 0

    fun open() {
        if (!opened) {
            opened = true
            reload()
            return
        }
        // A running load refreshes the catalogs itself, so no separate refresh is started.
        if (mutable.value.loading) return
        scope.launch {
            try {
                val catalogs = availableCatalogs()
                mutable.value = mutable.value.copy(catalogs = catalogs)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed refresh keeps the catalogs already shown.
            }
        }
    }

    // Movie and series catalogs that can be browsed without a search term.
    private suspend fun availableCatalogs(): List<AddonCatalog> {
        val installed = addons.installed()
        return addons.catalogs(installed)
            .filter { catalog ->
                val extras = AddonProtocol.catalogExtras(catalog.json)
                // A catalog is kept only if it is a movie or series catalog and none of its extras
                // is a required search. For example, an extra with name "search" and isRequired
                // true excludes the catalog, while an optional search does not.
                catalog.type in setOf("movie", "series") && (0 until extras.length()).all { index ->
                    val extra = extras.optJSONObject(index)
                    extra?.optString("name") != "search" || !extra.optBoolean("isRequired")
                }
            }
    }

    fun change(query: DiscoverQuery) {
        mutable.value = mutable.value.copy(query = query)
        reload()
    }

    /**
     * Genres and catalogs are kept; only the query returns to its defaults before reloading.
     */
    fun reset() = change(DiscoverQuery())

    fun chooseCatalog(key: String) {
        val catalog = mutable.value.catalogs.firstOrNull { it.key == key }
        // Required filters that have options get their first option preselected, so the catalog
        // can load at once; an unknown key gives no preselected extras.
        val inputs = catalog?.discoverFilters().orEmpty().filter { it.required && it.options.isNotEmpty() }
        // Switching catalog clears genre and search and resets sort to Popularity, while type and
        // year are kept.
        change(
            mutable.value.query.copy(
                catalog = key,
                genre = "",
                search = "",
                sort = "Popularity",
                extras = inputs.associate { it.key to it.options.first() }
            )
        )
    }

    fun chooseType(type: String) {
        val query = mutable.value.query
        val selected = mutable.value.catalogs.firstOrNull { it.key == query.catalog }
        // For example, with a "movie" catalog selected, choosing "series" falls back to "popular"
        // and clears extras, while choosing "all" keeps it; the built-in catalogs match no addon
        // catalog, so they always remain.
        val catalogRemains = selected == null || type == "all" || selected.type == type
        change(
            query.copy(
                type = type,
                catalog = if (catalogRemains) query.catalog else "popular",
                genre = "",
                extras = if (catalogRemains) query.extras else emptyMap()
            )
        )
    }

    fun reload() {
        job?.cancel()
        generation += 1
        // Setting page to 0 and loading to false lets the guard in loadMore pass even though more
        // is false.
        mutable.value = mutable.value.copy(items = emptyList(), page = 0, rawCount = 0, more = false, error = null, loading = false)
        loadMore()
    }

    fun loadMore() {
        // Nothing starts while a load runs; after the first page, loading stops once more is
        // false.
        if (mutable.value.loading || (mutable.value.page > 0 && !mutable.value.more)) return
        val token = generation
        mutable.value = mutable.value.copy(loading = true, error = null)
        job = scope.launch {
            try {
                // Genres are fetched only while the list is empty, so an empty result is fetched
                // again on the next load.
                val genres = if (mutable.value.genres.isEmpty()) {
                    repository.genres().also {
                        // Returning here writes nothing, leaving loading as the newer load set it.
                        if (token != generation) return@launch
                        mutable.value = mutable.value.copy(genres = it)
                    }
                } else {
                    mutable.value.genres
                }
                val addonCatalogs = availableCatalogs()
                if (token != generation) return@launch
                mutable.value = mutable.value.copy(catalogs = addonCatalogs)
                // The snapshot taken here supplies the page, rawCount and items that the fetched
                // page is merged into.
                val current = mutable.value
                val query = current.query
                val addonCatalog = addonCatalogs.firstOrNull { it.key == query.catalog }
                val nextPage = current.page + 1
                var rawCount = current.rawCount
                // Any key other than the two built-in ones must match an installed catalog; error
                // throws an IllegalStateException whose message the catch below shows.
                if (query.catalog !in setOf("popular", "trending") && addonCatalog == null) {
                    error("This catalog is no longer installed. Select another catalog.")
                }
                addonCatalog?.let { catalog ->
                    val filters = catalog.discoverFilters()
                    // A required filter with a blank value stops the load with a message naming
                    // that filter.
                    filters.firstOrNull { it.required && query.extras[it.key].isNullOrBlank() }?.let { missing ->
                        error("Choose ${missing.key} to browse this catalog.")
                    }
                    // Extras the catalog does not declare, such as ones kept from another catalog,
                    // are dropped.
                    val extras = query.extras.filterKeys { key -> filters.any { it.key == key } }.toMutableMap()
                    val declaredExtras = AddonProtocol.catalogExtras(catalog.json)
                    val supportsSkip = (0 until declaredExtras.length()).any {
                        declaredExtras.optJSONObject(it)?.optString("name") == "skip"
                    }
                    // Addon catalogs page by skipping the raw number of entries already received.
                    if (current.rawCount > 0 && supportsSkip) extras["skip"] = current.rawCount.toString()
                    // The second value of the pair is added to rawCount, so a first page counting
                    // 100 makes the next request send skip=100.
                    val addonPage = addons.catalogPage(catalog, extras)
                    rawCount += addonPage.second
                    val fetched = addonPage.first
                    // More pages only if the addon returned entries that were not shown yet.
                    val addonMore = supportsSkip && addonPage.second > 0 &&
                        fetched.any { item -> current.items.none { it.contentKey == item.contentKey && it.mediaType == item.mediaType } }
                    if (token != generation) return@launch
                    val latest = mutable.value
                    // Items are merged onto the snapshot's list; distinctBy keeps the first copy
                    // of each media type and content key.
                    mutable.value = latest.copy(items = (current.items + fetched).distinctBy { "${it.mediaType}:${it.contentKey}" }, more = addonMore, page = nextPage, rawCount = rawCount, loading = false)
                    return@launch
                }
                // Type "movie" fetches movies only, "series" TV only, and any other value both.
                val types = when (query.type) { "movie" -> listOf(MediaType.Movie); "series" -> listOf(MediaType.Tv); else -> listOf(MediaType.Movie, MediaType.Tv) }
                // Both media types are fetched concurrently; a failure in one cancels the other
                // and reaches the catch below.
                val pages = coroutineScope {
                    types.map { type ->
                        async {
                            val genre = genres.firstOrNull { it.mediaType == type && it.name == query.genre }
                            // A genre name with no match for this media type yields an empty page
                            // with no more pages. For example, a movie-only genre under type "all"
                            // returns movies only. The last argument is true only for the
                            // "trending" catalog.
                            if (query.genre.isBlank() || genre != null) repository.discover(type, discoverParameters(query, type, genre?.id, nextPage), query.catalog == "trending") else emptyList<MediaItemUi>() to false
                        }
                    }.awaitAll()
                }
                if (token != generation) return@launch
                val latest = mutable.value
                // Interleave the pages of each media type.
                val mixed = mutableListOf<MediaItemUi>()
                val longest = pages.maxOfOrNull { it.first.size } ?: 0
                // For example, a movie page m1, m2, m3 and a TV page t1 give m1, t1, m2, m3.
                repeat(longest) { index -> pages.forEach { (items, _) -> items.getOrNull(index)?.let(mixed::add) } }
                // More pages remain if any media type reports more; rawCount is unchanged on this
                // path.
                mutable.value = latest.copy(items = (current.items + mixed).distinctBy { "${it.mediaType}:${it.contentKey}" }, more = pages.any { it.second }, page = nextPage, rawCount = rawCount, loading = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the current generation shows its error; loading is cleared and page stays
                // the same, so loadMore retries the same page.
                if (token == generation) mutable.value = mutable.value.copy(loading = false, error = e.message ?: "Could not load titles. Try again.")
            }
        }
    }
}
