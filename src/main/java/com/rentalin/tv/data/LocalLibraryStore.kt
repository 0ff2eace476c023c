/*
 * Keeps a user's library on the device in SharedPreferences: favorites, a synced addon
 * configuration JSON string and playback progress rows, each in a file chosen by the signed-in
 * account. Progress rows are stored as "|"-joined strings under "progress_<key>", with a
 * comma-joined index of keys under a separate entry; every progress write goes through
 * writeProgressItems, which removes duplicates, caps unfinished rows and rebuilds that index.
 * Reads for screens (progressItems, continueItems, historyItems, isWatched) use TrackingLibrary's
 * merged history, while merging, normalizing and clearing work on the raw stored rows. Watched
 * checks also ask TrackingAccounts, and completion is kept once reached, even when a row is saved
 * again.
 */
package com.rentalin.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.firebase.auth.FirebaseAuth
import com.rentalin.tv.torrent.IntroDb
import com.rentalin.tv.torrent.NewEpisodes
import com.rentalin.tv.torrent.TrackingAccounts
import com.rentalin.tv.torrent.TrackingLibrary
import org.json.JSONObject

/**
 * Creating an instance needs only a Context, and every call reads or writes preferences straight
 * away, so no setup order is required.
 */
class LocalLibraryStore(context: Context) {
    /**
     * Holding the application context rather than the one passed in keeps the store from retaining
     * a shorter-lived context.
     */
    private val app = context.applicationContext
    // Per-account preferences; the shared legacy library is copied into the first signed-in account once.
    private val prefs: SharedPreferences
        get() {
            // The uid is read on every access, so signing in or out switches the file in use
            // without recreating the store; signed-out users get "guest".
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: "guest"
            val primary = app.getSharedPreferences("phantom_tv_library_$uid", Context.MODE_PRIVATE)
            val migrationDone = app.getSharedPreferences("tv_account_migration", Context.MODE_PRIVATE)
            // The copy runs once per install, for whichever account signs in first, because the
            // flag is stored in a file shared by all accounts.
            if (uid != "guest" && !migrationDone.getBoolean("done", false)) {
                val legacy = app.getSharedPreferences("phantom_tv_library", Context.MODE_PRIVATE)
                // Only String and string-set values are copied, and only keys the account file
                // lacks; commit() writes synchronously, so the copy is on disk before the flag is
                // set.
                primary.edit().apply { legacy.all.forEach { (key, value) -> if (!primary.contains(key)) when (value) { is String -> putString(key, value); is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet()) } } }.commit(); migrationDone.edit().putBoolean("done", true).commit()
            }
            // A guest before any migration reads the legacy file directly; once the flag is set,
            // guests use the "phantom_tv_library_guest" file instead.
            return if (uid == "guest" && !migrationDone.getBoolean("done", false)) app.getSharedPreferences("phantom_tv_library", Context.MODE_PRIVATE) else primary
        }

    /**
     * Item blobs for the old favorites are removed before the new set is written, all in one
     * editor; for mediaType Tv and libraryKey "1399" the key is "Tv-1399".
     */
    fun replaceFavorites(items: List<MediaItemUi>) { prefs.edit().apply { favoriteKeys().forEach { remove(favoriteItemKey(it)) }; putStringSet(FavoritesKey, items.map { "${it.mediaType.name}-${it.libraryKey}" }.toSet()); items.forEach { putString(favoriteItemKey("${it.mediaType.name}-${it.libraryKey}"), serializeItem(it)) } }.apply() }
    fun saveAddonConfigurations(json: String) { prefs.edit().putString("synced_addons", json).apply() }
    /**
     * Returns "[]" when nothing has been synced yet.
     */
    fun addonConfigurations(): String = prefs.getString("synced_addons", "[]") ?: "[]"

    /**
     * The instance returned belongs to the account signed in at call time, so a listener
     * registered on it stays on that file after the account changes.
     */
    fun observedPreferences(): SharedPreferences = prefs

    fun isWatched(item: MediaItemUi): Boolean {
        // TrackingAccounts is asked with season and episode 0, the same values saveProgress passes
        // for movies.
        val tracked = TrackingAccounts.watched(app, if (item.mediaType == MediaType.Tv) "tv" else "movie", item.libraryKey, 0, 0)
        if (tracked) return true
        // Otherwise a local row counts if it matches by libraryKey or by non-blank contentId and
        // is completed or at 0.9 or more.
        return progressItems().any { it.item.mediaType == item.mediaType && (it.item.libraryKey == item.libraryKey || it.item.contentId.isNotBlank() && it.item.contentId == item.contentId) && (it.completed || it.percent >= 0.9f) }
    }

    fun watchedEpisodes(item: MediaDetailsUi, episodes: List<EpisodeUi>): Set<Pair<Int, Int>> {
        val local = progressItems().filter { it.item.mediaType == MediaType.Tv && (it.item.libraryKey == item.libraryKey || item.contentId.isNotBlank() && it.item.contentId == item.contentId) && (it.completed || it.percent >= 0.9f) }.map { it.seasonNumber to it.episodeNumber }.toSet()
        // Blank ids are dropped and duplicates removed, so each distinct id is checked against
        // TrackingAccounts once per episode.
        val idCandidates = listOf(item.libraryKey, item.contentId, IntroDb.seriesId(item.contentId, item.addonMeta)).filter { it.isNotBlank() }.distinct()
        // Only episodes in the given list can appear in the result, so local progress for other
        // episodes is ignored.
        return episodes.filter { (it.seasonNumber to it.episodeNumber) in local || idCandidates.any { id -> TrackingAccounts.watched(app, "tv", id, it.seasonNumber, it.episodeNumber) } }.map { it.seasonNumber to it.episodeNumber }.toSet()
    }

    fun isFavorite(item: MediaDetailsUi): Boolean = storageKey(item) in favoriteKeys()

    fun toggleFavorite(item: MediaDetailsUi): Boolean {
        // A copy is needed because the set returned by getStringSet must not be modified in place.
        val current = favoriteKeys().toMutableSet()
        val key = storageKey(item)
        val nowFavorite = if (key in current) {
            current.remove(key)
            false
        } else {
            current.add(key)
            true
        }
        val editor = prefs.edit().putStringSet(FavoritesKey, current)
        // The item blob is written or removed in the same editor as the key set, so favoriteItems
        // sees both changes together.
        if (nowFavorite) editor.putString(favoriteItemKey(key), serializeItem(item.toMediaItemUi())) else editor.remove(favoriteItemKey(key))
        editor.apply()
        return nowFavorite
    }

    /**
     * Title-level lookup: the newest row across all episodes, with the furthest position breaking
     * a timestamp tie.
     */
    fun progressFor(item: MediaDetailsUi): PlaybackProgressUi? = progressItems()
        .filter { it.item.mediaType == item.mediaType && it.item.libraryKey == item.libraryKey }
        .maxWithOrNull(compareBy<PlaybackProgressUi> { it.updatedAt }.thenBy { it.positionMs })

    /**
     * Only a TV item with an episode uses the exact episode key; a movie ignores the episode and
     * falls back to the title lookup.
     */
    fun progressFor(item: MediaDetailsUi, episode: EpisodeUi?): PlaybackProgressUi? = if (item.mediaType == MediaType.Tv && episode != null) progressForKey(progressStorageKey(item, episode)) else progressFor(item)

    fun saveProgress(item: MediaDetailsUi, episode: EpisodeUi?, positionMs: Long, durationMs: Long) { buildProgress(item, episode, positionMs, durationMs)?.let { saveProgress(it) } }
    fun saveProgress(progress: PlaybackProgressUi) {
        // Rows with unknown duration or under five seconds of playback are never stored, matching
        // buildProgress.
        if (progress.durationMs <= 0L || progress.positionMs < 5_000L) return
        TrackingAccounts.completed(app, if (progress.item.mediaType == MediaType.Tv) "tv" else "movie", progress.item.libraryKey, progress.seasonNumber ?: 0, progress.episodeNumber ?: 0, progress.positionMs, progress.durationMs)
        // Completion is kept: if an earlier non-deleted row for the key was finished, a rewatch
        // saved at ten minutes is still marked completed.
        val items = progressRecords().filterNot { it.key == progress.key }.plus(progress.copy(completed = progress.completed || progress.percent >= 0.9f || progressRecords().any { old -> old.key == progress.key && !old.deleted && (old.completed || old.percent >= 0.9f) }))
        writeProgressItems(items)
    }
    /**
     * Looks in the merged tracking history, not the raw rows, so clearProgressKey only acts on
     * keys visible there.
     */
    fun progressForKey(key: String): PlaybackProgressUi? = progressItems().firstOrNull { it.key == key }
    fun clearProgressKey(key: String) {
        val current = progressForKey(key) ?: return
        // A tombstone with a fresh timestamp replaces the row instead of removing it, so the
        // deletion beats an older cloud copy in mergeProgress.
        val items = progressRecords().filterNot { it.key == key }.plus(current.copy(deleted = true, updatedAt = System.currentTimeMillis()))
        writeProgressItems(items)
    }
    fun mergeProgress(cloudItems: List<PlaybackProgressUi>): List<PlaybackProgressUi> {
        val currentItems = progressRecords()
        // Several cloud rows for one key collapse to the newest; on an equal timestamp the deleted
        // one wins because false sorts before true.
        val cloud = cloudItems.groupBy { it.key }.mapValues { (_, values) -> values.maxWithOrNull(compareBy<PlaybackProgressUi> { it.updatedAt }.thenBy { it.deleted })!! }
        val local = currentItems.associateBy { it.key }
        // Taken before the write: local rows missing from the cloud or newer than it, which the
        // caller gets back as the changes to upload.
        val localChanges = currentItems.filter { val c = cloud[it.key]; c == null || it.updatedAt > c.updatedAt }
        val merged = (local.keys + cloud.keys).mapNotNull { key ->
            val localItem = local[key]
            val cloudItem = cloud[key]
            // On equal timestamps the cloud row wins.
            when { localItem == null -> cloudItem; cloudItem == null -> localItem; localItem.updatedAt > cloudItem.updatedAt -> localItem; else -> cloudItem }
        }.map { item -> if (!item.deleted && currentItems.any { it.key == item.key && !it.deleted && (it.completed || it.percent >= 0.9f) }) item.copy(completed = true) else item }
        writeProgressItems(merged)
        return localChanges
    }
    suspend fun normalizeProgress(identity: LibraryIdentity) {
        val owner = FirebaseAuth.getInstance().currentUser?.uid
        // Rows with id 0 or less are resolved through identity and grouped by
        // "mediaType:contentId", so every row sharing that pair gets the same id.
        val resolved = progressRecords().filter { it.item.id <= 0 }.mapNotNull { row -> identity.resolve(row.item).takeIf { it.id > 0 }?.let { "${row.item.mediaType}:${row.item.contentId}" to it } }.toMap()
        // The uid is compared again after the suspending resolves, so ids fetched for one account
        // are never written into another account's file.
        if (resolved.isEmpty() || owner != FirebaseAuth.getInstance().currentUser?.uid) return
        writeProgressItems(progressRecords().map { row -> resolved["${row.item.mediaType}:${row.item.contentId}"]?.let { row.copy(item = row.item.copy(id = it.id)) } ?: row })
    }
    fun localProgressRecords(): List<PlaybackProgressUi> = progressRecords()
    fun progressItems(): List<PlaybackProgressUi> {
        val merged = TrackingLibrary.mergedHistory(app, TrackingBridge.localHistory(app))
        // Entries that are not objects or that TrackingBridge.progress rejects are skipped; the
        // result is newest first.
        return (0 until merged.length()).mapNotNull { merged.optJSONObject(it)?.let(TrackingBridge::progress) }.sortedByDescending { it.updatedAt }
    }
    /**
     * Reads only keys listed in the index, recomputes each key, and keeps one row per key: newest,
     * then furthest, then sorted the same way.
     */
    private fun progressRecords(): List<PlaybackProgressUi> = historyKeys().mapNotNull { key -> prefs.getString(progressKey(key), null)?.let(::toProgress)?.let(::canonicalized) }.groupBy { it.key }.values.mapNotNull { records -> records.maxWithOrNull(compareBy<PlaybackProgressUi> { it.updatedAt }.thenBy { it.positionMs }) }.sortedWith(compareByDescending<PlaybackProgressUi> { it.updatedAt }.thenByDescending { it.positionMs })
    fun storageKeyFor(item: MediaDetailsUi): String = storageKey(item)
    fun buildProgress(item: MediaDetailsUi, episode: EpisodeUi?, positionMs: Long, durationMs: Long): PlaybackProgressUi? {
        if (durationMs <= 0L || positionMs < 5_000L) return null
        return PlaybackProgressUi(
            key = progressStorageKey(item, episode),
            item = item.toMediaItemUi(),
            positionMs = positionMs,
            durationMs = durationMs,
            seasonNumber = episode?.seasonNumber,
            episodeNumber = episode?.episodeNumber,
            updatedAt = System.currentTimeMillis()
        )
    }
    /**
     * Tombstones every row of the title, including all its episodes.
     */
    fun clearProgress(item: MediaDetailsUi) { writeProgressItems(progressRecords().map { if (it.item.mediaType == item.mediaType && it.item.libraryKey == item.libraryKey) it.copy(deleted = true, updatedAt = System.currentTimeMillis()) else it }) }
    fun continueItems(): List<MediaItemUi> {
        val upNext = NewEpisodes.upNext(app).associateBy { it.optString("tmdbId") }
        // Finished movies drop out, but finished TV stays so the next episode can be offered.
        return latestTitleProgress().filter { it.item.mediaType == MediaType.Tv || !it.completed && it.percent < 0.9f }.map { progress ->
            val tvUpNext = progress.takeIf { it.item.mediaType == MediaType.Tv && (it.completed || it.percent >= 0.9f) }?.let { upNext[it.item.libraryKey] ?: upNext[it.item.id.toString()] }
            // With an up-next entry the bar shows 0 and the suggestion points at that entry's
            // season and episode; optInt gives 0 when a field is missing.
            progress.item.copy(watchProgressPercent = when { tvUpNext != null -> 0f; progress.completed -> 1f; else -> progress.percent }, suggestedSeason = tvUpNext?.optInt("season") ?: progress.seasonNumber, suggestedEpisode = tvUpNext?.optInt("episode") ?: progress.episodeNumber)
        }
    }
    fun historyItems(): List<MediaItemUi> = latestTitleProgress().map {
        it.item.copy(
            watchProgressPercent = if (it.completed) 1f else it.percent,
            suggestedSeason = it.seasonNumber,
            suggestedEpisode = it.episodeNumber
        )
    }
    /**
     * One row per title, keyed like favorites, newest first.
     */
    private fun latestTitleProgress(): List<PlaybackProgressUi> = progressItems().groupBy { "${it.item.mediaType.name}-${it.item.libraryKey}" }.mapNotNull { (_, items) -> items.maxWithOrNull(compareBy<PlaybackProgressUi> { it.updatedAt }.thenBy { it.positionMs }) }.sortedWith(compareByDescending<PlaybackProgressUi> { it.updatedAt }.thenByDescending { it.positionMs })
    fun favoriteItems(): List<MediaItemUi> = favoriteKeys().mapNotNull { prefs.getString(favoriteItemKey(it), null)?.let(::toMediaItem) }
    /**
     * Only keys whose text after the first "-" parses as an Int produce a reference; others are
     * skipped.
     */
    fun favoriteReferences(): List<Pair<MediaType, Int>> = favoriteKeys().mapNotNull { val parts = it.split("-"); runCatching { MediaType.valueOf(parts.getOrNull(0).orEmpty()) }.getOrNull()?.let { type -> parts.getOrNull(1)?.toIntOrNull()?.let { id -> type to id } } }
    private fun writeProgressItems(items: List<PlaybackProgressUi>) {
        val normalized = items.map(::canonicalized).groupBy { it.key }.values.mapNotNull { rows -> rows.maxWithOrNull(compareBy<PlaybackProgressUi> { it.updatedAt }.thenBy { it.positionMs }) }.sortedWith(compareByDescending<PlaybackProgressUi> { it.updatedAt }.thenByDescending { it.positionMs })
        // Unfinished rows are capped at the 200 newest; finished and deleted rows are all kept, so
        // tombstones survive for merging.
        val active = normalized.filter { !it.deleted && !it.completed && it.percent < .9f }.take(MaxProgressItems)
        val finished = normalized.filter { it.deleted || it.completed || it.percent >= .9f }
        val trimmed = active + finished
        // Every previously indexed row is removed before the new ones are written, so dropped keys
        // leave no orphaned entries.
        prefs.edit().apply { historyKeys().forEach { remove(progressKey(it)) }; trimmed.forEach { putString(progressKey(it.key), serialize(it)) }; putString(HistoryKey, trimmed.joinToString(",") { it.key }) }.apply()
    }
    private fun favoriteKeys(): Set<String> = prefs.getStringSet(FavoritesKey, emptySet()).orEmpty()
    /**
     * An empty or missing index gives an empty list.
     */
    private fun historyKeys(): List<String> = prefs.getString(HistoryKey, "").orEmpty().split(",").map { it.trim() }.filter { it.isNotBlank() }
    private fun progressKey(key: String) = "progress_$key"
    private fun favoriteItemKey(key: String) = "favorite_item_$key"
    private fun storageKey(item: MediaDetailsUi) = "${item.mediaType.name}-${item.libraryKey}"
    /**
     * For libraryKey "1399" season 1 episode 2 this gives "tv_1399_s1_e2"; a TV item with no
     * episode gives "tv_1399_s_e".
     */
    private fun progressStorageKey(item: MediaDetailsUi, episode: EpisodeUi?) = if (item.mediaType == MediaType.Tv) "tv_${item.libraryKey}_s${episode?.seasonNumber ?: ""}_e${episode?.episodeNumber ?: ""}" else "movie_${item.libraryKey}"
    /**
     * Recomputes the key from the row's own fields, so rows saved under any other key form merge
     * with current ones.
     */
    private fun canonicalized(progress: PlaybackProgressUi): PlaybackProgressUi {
        val key = if (progress.item.mediaType == MediaType.Tv) "tv_${progress.item.libraryKey}_s${progress.seasonNumber ?: ""}_e${progress.episodeNumber ?: ""}" else "movie_${progress.item.libraryKey}"
        return if (progress.key == key) progress else progress.copy(key = key)
    }
    /**
     * Gives sixteen fields: the key, eight item fields, then position, duration, season, episode,
     * updatedAt, deleted and completed.
     */
    private fun serialize(progress: PlaybackProgressUi): String = listOf(progress.key, serializeItem(progress.item), progress.positionMs.toString(), progress.durationMs.toString(), progress.seasonNumber?.toString().orEmpty(), progress.episodeNumber?.toString().orEmpty(), progress.updatedAt.toString(), progress.deleted.toString(), progress.completed.toString()).joinToString("|")
    /**
     * Fields 1 to 8 rebuild the item; rows with only thirteen fields get updatedAt 0 and false
     * flags.
     */
    private fun toProgress(value: String): PlaybackProgressUi? { val p = value.split("|"); if (p.size < 13) return null; val item = toMediaItem(p.drop(1).take(8).joinToString("|")) ?: return null; return PlaybackProgressUi(p[0], item, p[9].toLongOrNull() ?: 0L, p[10].toLongOrNull() ?: 0L, p[11].toIntOrNull(), p[12].toIntOrNull(), p.getOrNull(13)?.toLongOrNull() ?: 0L, p.getOrNull(14)?.toBoolean() ?: false, p.getOrNull(15)?.toBoolean() ?: false) }
    // Eight "|"-separated fields; the last holds the vote average and a Base64 JSON with the addon identity.
    private fun serializeItem(item: MediaItemUi): String {
        // The content id, addon type and addon meta go into Base64 JSON; the Base64 alphabet holds
        // no "|", so the field split stays intact.
        val recovery = JSONObject().put("contentId", item.contentId).put("addonType", item.addonType).put("addonMeta", item.addonMeta).toString()
        return listOf(escape(item.libraryKey), item.mediaType.name, escape(item.title), escape(item.overview), escape(item.posterPath.orEmpty()), escape(item.backdropPath.orEmpty()), escape(item.releaseDate.orEmpty()), "${item.voteAverage}~${Base64.encodeToString(recovery.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)}").joinToString("|")
    }
    /**
     * Without a stored contentId, a non-numeric libraryKey becomes the contentId and a numeric one
     * gives ""; the id is 0 when field 0 isn't an Int.
     */
    private fun toMediaItem(value: String): MediaItemUi? { val p = value.split("|"); if (p.size < 8) return null; val type = runCatching { MediaType.valueOf(p[1]) }.getOrNull() ?: return null; val recovery = runCatching { JSONObject(String(Base64.decode(p[7].substringAfter("~"), Base64.NO_WRAP), Charsets.UTF_8)) }.getOrElse { JSONObject() }; return MediaItemUi(p[0].toIntOrNull() ?: 0, unescape(p[2]), unescape(p[3]), unescape(p[4]).takeIf { it.isNotBlank() }, unescape(p[5]).takeIf { it.isNotBlank() }, unescape(p[6]).takeIf { it.isNotBlank() }, p[7].substringBefore("~").toDoubleOrNull() ?: 0.0, type, contentId = recovery.optString("contentId", p[0].toIntOrNull()?.let { "" } ?: unescape(p[0])), addonType = recovery.optString("addonType"), addonMeta = recovery.optString("addonMeta")) }
    /**
     * "%" is escaped first so later codes aren't escaped twice: "50%|x" becomes "50%25%7Cx".
     */
    private fun escape(value: String) = value.replace("%", "%25").replace("|", "%7C").replace(",", "%2C")
    /**
     * Decodes in the reverse order, with "%25" last, so a literal "%7C" in the text is restored
     * correctly.
     */
    private fun unescape(value: String) = value.replace("%2C", ",").replace("%7C", "|").replace("%25", "%")
    companion object { private const val FavoritesKey = "favorite_keys"; private const val HistoryKey = "history_keys"; private const val MaxProgressItems = 200 }
}

/**
 * Copies a details item into the list model field by field, keeping the addon identity used by
 * serializeItem.
 */
fun MediaDetailsUi.toMediaItemUi() = MediaItemUi(id, title, overview, posterPath, backdropPath, releaseDate, voteAverage, mediaType, contentId = contentId, addonType = addonType, addonMeta = addonMeta)
