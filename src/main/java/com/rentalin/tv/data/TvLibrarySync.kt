/*
 * Keeps a TV's favorites and addon configurations in sync between per-user shared preferences and
 * a per-user Firestore document. Each kind is stored as a map of keyed records merged by
 * last-writer-wins. start seeds local records from the library and attaches snapshot listeners.
 * Their snapshots go through accept, which merges remote entries into local ones, rewrites the
 * library through applyLocal and pushes unacknowledged records with flush. favoriteChanged and
 * addonChanged stamp new records and flush them. The paths share uid, generation, pending and the
 * stored acknowledged revisions, and start calls close first so an earlier session's listeners and
 * timer are removed.
 */
package com.rentalin.tv.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.rentalin.tv.torrent.TorrentPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.UUID

/**
 * onError and onAddonError receive a message on failure and null once a snapshot is accepted,
 * which clears the message; changed runs after the library has been rewritten from merged records.
 */
internal class TvLibrarySync(
    private val context: Context,
    private val library: LocalLibraryStore,
    private val onError: (String?) -> Unit = {},
    private val onAddonError: (String?) -> Unit = {},
    private val changed: () -> Unit
) {
    // With SupervisorJob, a failing merge coroutine does not cancel its siblings; close cancels
    // all children.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val identity = LibraryIdentity(context)
    private val listeners = mutableListOf<ListenerRegistration>()
    private var uid: String? = null
    // close increments this, and accept captures it before launching, so a merge that started
    // under an earlier session stops after its suspension point.
    private var generation = 0L
    // Holds "user/kind" ids of transactions in flight, so at most one flush per user and kind runs
    // at a time.
    private val pending = linkedSetOf<String>()
    private val handler = Handler(Looper.getMainLooper())
    // Re-flushes both kinds every 30 seconds while a user is set; it reschedules itself even when
    // uid is null, until close removes it.
    private val retry = object : Runnable {
        override fun run() {
            if (uid != null) {
                flush("favorites")
                flush("addons")
            }
            handler.postDelayed(this, 30_000)
        }
    }

    // Each user gets a separate preferences file, and "guest" is used while uid is null; start
    // sets uid before reading, so seeding goes into the new user's file.
    private val prefs
        get() = context.getSharedPreferences("library_sync_${uid ?: "guest"}", Context.MODE_PRIVATE)

    // Records are keyed by libraryKey or addon id and hold payload, deleted, updatedAt and
    // revision; a missing kind reads as an empty object.
    private fun records(kind: String) = JSONObject(prefs.getString(kind, "{}")!!)
    private fun save(kind: String, all: JSONObject) = prefs.edit().putString(kind, all.toString()).apply()
    // The Firestore document users/{user}/settings/sync_{kind} holds the shared records in its
    // "entries" map field.
    private fun doc(user: String, kind: String) =
        FirebaseFirestore.getInstance().collection("users").document(user)
            .collection("settings").document("sync_$kind")

    fun start(user: String?) {
        close()
        uid = user
        // Favorites not yet recorded are seeded with time 0, so any remote record with a later
        // updatedAt replaces them.
        val favorites = records("favorites")
        library.favoriteItems().forEach {
            if (!favorites.has(it.libraryKey)) {
                favorites.put(it.libraryKey, record(payload(it), false, 0))
            }
        }
        save("favorites", favorites)
        val addons = records("addons")
        // A malformed addon array skips seeding entirely; addons without a manifest URL are
        // skipped, and the others are keyed by the stable id of that URL with "info" stripped.
        runCatching {
            val current = JSONArray(library.addonConfigurations())
            current.objects().forEach { addon ->
                val manifestUrl = addon.optString("manifest").takeIf(String::isNotBlank) ?: return@forEach
                val id = TorrentPreferences.stableId(manifestUrl)
                addon.remove("info")
                if (!addons.has(id)) addons.put(id, record(addon.toString(), false, 0))
            }
        }
        save("addons", addons)
        // Without a user, only local records are kept: no listeners or retry timer are started.
        if (user == null) return
        listOf("favorites", "addons").forEach { kind ->
            listeners += doc(user, kind).addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                if (error != null) {
                    // Errors are reported only while this listener's user is still the active one.
                    if (uid == user) {
                        if (kind == "favorites") reportError(error)
                        else onAddonError("Addon sync failed. Check your connection and account permissions, then refresh addons.")
                    }
                    return@addSnapshotListener
                }
                if (snapshot != null) accept(user, kind, snapshot)
            }
        }
        // Imports the legacy per-user favorites collection. It only adds keys that are missing and
        // never overwrites or deletes. The id comes from a numeric movieId, else a numeric
        // document id, else the document is skipped; document "603" without movieId becomes key
        // "603".
        listeners += FirebaseFirestore.getInstance().collection("users").document(user).collection("favorites")
            .addSnapshotListener { snapshot, error ->
                if (uid != user || FirebaseAuth.getInstance().currentUser?.uid != user || snapshot == null || error != null) return@addSnapshotListener
                val all = records("favorites")
                var changed = false
                snapshot.documents.forEach { document ->
                    val id = (document.get("movieId") as? Number)?.toInt() ?: document.id.toIntOrNull() ?: return@forEach
                    if (!all.has(id.toString())) {
                        changed = true
                        all.put(id.toString(), record(payload(MediaItemUi(
                            id,
                            document.getString("title").orEmpty(),
                            "",
                            document.getString("posterPath"),
                            null,
                            null,
                            0.0,
                            MediaType.Movie
                        )), false, 0))
                    }
                }
                // New entries are stored, shown and pushed to the sync document so other devices
                // receive them.
                if (changed) {
                    save("favorites", all)
                    applyLocal("favorites", all)
                    this.changed()
                    flush("favorites")
                }
            }
        handler.postDelayed(retry, 30_000)
    }

    private fun accept(user: String, kind: String, snapshot: DocumentSnapshot) {
        // Captured before launch, so a close that happens before the coroutine runs still
        // invalidates it.
        val token = generation
        scope.launch {
            // The Firebase signed-in user must match as well, so records are not merged into
            // another account's file.
            if (uid != user || FirebaseAuth.getInstance().currentUser?.uid != user) return@launch
            (if (kind == "favorites") onError else onAddonError)(null)
            val remote = JSONObject((snapshot.get("entries") as? Map<*, *>) ?: emptyMap<String, Any>())
            val local = records(kind)
            remote.keys().forEach { key ->
                val next = remote.optJSONObject(key) ?: return@forEach
                // A remote entry replaces the local one only when newer; local entries missing
                // remotely are kept.
                if (next.newer(local.optJSONObject(key))) local.put(key, next)
            }
            save(kind, local)
            applyLocal(kind, local)
            changed()
            // Migration gets at most 3 seconds, and any keys it rewrote before a timeout stay in
            // local.
            if (kind == "favorites") withTimeoutOrNull(3_000) { migrateFavorites(local) }

            if (token != generation || uid != user || FirebaseAuth.getInstance().currentUser?.uid != user) return@launch
            // Keep local edits made while the migration was running.
            val finalLocal = records(kind)
            // Records saved during the suspension, for example by favoriteChanged, are merged back
            // with the same newer rule so they are not overwritten.
            finalLocal.keys().forEach { key ->
                val next = finalLocal.optJSONObject(key) ?: return@forEach
                if (next.newer(local.optJSONObject(key))) local.put(key, next)
            }
            save(kind, local)
            // Acknowledged revisions are stored only from server-confirmed snapshots without
            // pending writes, so flush later skips keys whose revision matches what the server
            // holds.
            if (!snapshot.metadata.isFromCache && !snapshot.metadata.hasPendingWrites()) {
                val acknowledged = JSONObject()
                remote.keys().forEach { key ->
                    acknowledged.put(key, remote.optJSONObject(key)?.optString("revision"))
                }
                prefs.edit().putString("${kind}_ack", acknowledged.toString()).apply()
            }
            applyLocal(kind, local)
            changed()
            // Cached snapshots never trigger a push, which avoids writing from possibly stale
            // state.
            if (!snapshot.metadata.isFromCache) flush(kind)
        }
    }

    // Replaces addon-only favorites with entries keyed by their resolved numeric id.
    private suspend fun migrateFavorites(all: JSONObject) {
        // Keys are copied to a list first because the loop adds and replaces entries in all.
        all.keys().asSequence().toList().forEach { key ->
            val record = all.optJSONObject(key) ?: return@forEach
            if (record.optBoolean("deleted")) return@forEach
            val payload = runCatching { JSONObject(record.getString("payload")) }.getOrNull() ?: return@forEach
            val id = payload.optString("id")
            // Only favorites with non-numeric ids, which are addon items, are resolved.
            if (id.toIntOrNull() != null) return@forEach
            val item = MediaItemUi(
                0,
                payload.optString("name"),
                "",
                null,
                null,
                null,
                0.0,
                if (payload.optString("type") == "SERIE") MediaType.Tv else MediaType.Movie,
                contentId = payload.optString("addonContentId", id),
                addonType = payload.optString("addonType"),
                addonMeta = payload.optString("addonMeta")
            )
            val resolved = identity.resolve(item)
            // An id of 0 or less means resolution failed, and the record is left unchanged.
            if (resolved.id <= 0) return@forEach
            // A copy of the record gets the resolved id, keeps the original id as addonContentId,
            // and has ":tmdb" appended to its revision.
            val migrated = JSONObject(record.toString())
                .put("payload", payload.put("id", resolved.id).put("addonContentId", item.contentId).toString())
                .put("revision", "${record.optString("revision")}:tmdb")
            // The migrated record is stored under the resolved key only if it beats what is
            // already there.
            if (migrated.newer(all.optJSONObject(resolved.libraryKey))) all.put(resolved.libraryKey, migrated)
            // The old key becomes a tombstone one millisecond newer, so it wins over the old
            // record elsewhere; updatedAt 1000 yields a tombstone at 1001.
            all.put(key, record("", true, record.optLong("updatedAt") + 1))
        }
    }

    // Rebuilds the library from records, skipping tombstones and records whose payload fails to
    // parse.
    private fun applyLocal(kind: String, local: JSONObject) {
        if (kind == "favorites") {
            val favorites = mutableListOf<MediaItemUi>()
            val keys = local.keys()
            while (keys.hasNext()) {
                val record = local.optJSONObject(keys.next()) ?: continue
                if (record.optBoolean("deleted")) continue
                runCatching {
                    val payload = JSONObject(record.getString("payload"))
                    // A numeric id becomes the item id; otherwise the id is 0 and the string id
                    // serves as contentId when addonContentId is absent.
                    val numericId = payload.optString("id")
                    favorites += MediaItemUi(
                        numericId.toIntOrNull() ?: 0,
                        payload.optString("name"),
                        "",
                        payload.optString("poster").ifBlank { null },
                        null,
                        null,
                        payload.optDouble("voteAverage", 0.0),
                        if (payload.optString("type") == "SERIE") MediaType.Tv else MediaType.Movie,
                        contentId = payload.optString("addonContentId", if (numericId.toIntOrNull() == null) numericId else ""),
                        addonType = payload.optString("addonType"),
                        addonMeta = payload.optString("addonMeta")
                    )
                }
            }
            library.replaceFavorites(favorites)
        } else {
            // Addons are ordered by installedAt and then by id, so the saved order stays stable
            // across merges.
            val configurations = local.keys().asSequence().mapNotNull { key ->
                val record = local.optJSONObject(key) ?: return@mapNotNull null
                if (record.optBoolean("deleted")) return@mapNotNull null
                runCatching { JSONObject(record.getString("payload")) }.getOrNull()
            }.sortedWith(compareBy<JSONObject> { it.optLong("installedAt", 0) }
                .thenBy { it.optString("id") }).toList()
            library.saveAddonConfigurations(JSONArray(configurations).toString())
        }
    }

    fun refresh() {
        // Server-only reads let accept acknowledge revisions and flush; without a user, nothing is
        // fetched.
        val user = uid ?: return
        listOf("favorites", "addons").forEach { kind ->
            doc(user, kind).get(Source.SERVER).addOnSuccessListener { snapshot ->
                if (uid == user) accept(user, kind, snapshot)
            }.addOnFailureListener { error ->
                if (uid == user) {
                    if (kind == "favorites") reportError(error)
                    else onAddonError("Addon sync failed. Check your connection and account permissions, then refresh addons.")
                }
            }
        }
    }

    // Unfavoriting stores a tombstone instead of removing the key, so the deletion propagates.
    // updatedAt is max(now, previous+1), so the edit beats the prior record even if the clock went
    // back: previous 5000 and now 4000 give 5001.
    fun favoriteChanged(item: MediaDetailsUi, favorite: Boolean) {
        val all = records("favorites")
        val key = item.libraryKey
        all.put(key, record(JSONObject()
            .put("id", item.libraryKey)
            .put("addonMeta", item.addonMeta)
            .put("addonType", item.addonType)
            .put("addonContentId", item.contentId)
            .put("name", item.title)
            .put("poster", item.posterPath.orEmpty())
            .put("type", if (item.mediaType == MediaType.Tv) "SERIE" else "MOVIE")
            .put("voteAverage", item.voteAverage)
            .put("imageFilePath", "")
            .put("addDate", Date().toString())
            .toString(), !favorite, maxOf(System.currentTimeMillis(), (all.optJSONObject(key)?.optLong("updatedAt") ?: 0L) + 1)))
        save("favorites", all)
        flush("favorites")
    }

    // Unparseable configuration becomes an empty payload; installedAt is kept from the existing
    // record, so an updated addon keeps its position.
    fun addonChanged(id: String, configuration: String, deleted: Boolean) {
        val all = records("addons")
        val payload = runCatching { JSONObject(configuration) }.getOrDefault(JSONObject())
        val existing = runCatching { JSONObject(all.optJSONObject(id)?.optString("payload").orEmpty().ifBlank { "{}" }) }.getOrDefault(JSONObject())
        if (!payload.has("installedAt")) payload.put("installedAt", existing.optLong("installedAt", System.currentTimeMillis()))
        all.put(id, record(payload.toString(), deleted, maxOf(System.currentTimeMillis(), (all.optJSONObject(id)?.optLong("updatedAt") ?: 0L) + 1)))
        save("addons", all)
        flush("addons")
    }

    private fun flush(kind: String) {
        val user = uid ?: return
        // Pushes happen only for the Firebase user that matches the active uid.
        if (user != FirebaseAuth.getInstance().currentUser?.uid) return
        val all = records(kind)
        val acknowledged = JSONObject(prefs.getString("${kind}_ack", "{}")!!)
        // Keys whose revision differs from the last server-acknowledged revision still need
        // pushing.
        val changedKeys = all.keys().asSequence().filter {
            acknowledged.optString(it) != all.optJSONObject(it)?.optString("revision")
        }.toList()
        if (changedKeys.isEmpty()) return
        val id = "$user/$kind"
        if (!pending.add(id)) return
        val reference = doc(user, kind)
        // The transaction reads the current entries and writes only those where the local record
        // is newer; the merge leaves other keys untouched.
        FirebaseFirestore.getInstance().runTransaction { transaction ->
            @Suppress("UNCHECKED_CAST")
            val entries = transaction.get(reference).get("entries") as? Map<String, Any>
            val values = linkedMapOf<String, Any>()
            changedKeys.forEach { key ->
                val local = all.optJSONObject(key) ?: return@forEach
                val remote = (entries?.get(key) as? Map<*, *>)?.let { JSONObject(it) }
                if (local.newer(remote)) values[key] = mapOf("payload" to local.optString("payload"), "deleted" to local.optBoolean("deleted"), "updatedAt" to local.optLong("updatedAt"), "revision" to local.optString("revision"))
            }
            if (values.isNotEmpty()) transaction.set(reference, mapOf("entries" to values), SetOptions.merge())
            null
        }.addOnCompleteListener { result ->
            pending -= id
            if (uid != user) return@addOnCompleteListener
            // On failure, nothing is acknowledged, so the retry timer sends the same keys again.
            if (!result.isSuccessful) {
                Log.w("PhantomSync", "TV changes retained for retry", result.exception)
                if (kind == "favorites") result.exception?.let(::reportError)
                else onAddonError("Addon changes are saved on this TV and will sync when the connection returns.")
                return@addOnCompleteListener
            }
            // Pending blocked overlapping flushes, so if any revision changed during the
            // transaction, a new flush runs.
            val latest = records(kind)
            if (latest.keys().asSequence().any { latest.optJSONObject(it)?.optString("revision") != all.optJSONObject(it)?.optString("revision") }) flush(kind)
        }
    }

    private fun reportError(error: Exception) {
        Log.w("PhantomSync", "TV favorites sync failed", error)
        // Permission-denied errors get a distinct message.
        val denied = (error as? FirebaseFirestoreException)?.code == FirebaseFirestoreException.Code.PERMISSION_DENIED
        onError(
            if (denied) "Favorites sync was denied by the server. Please contact support."
            else "Favorites could not sync. Reopen the app to retry. Saved favorites remain on this TV."
        )
    }

    fun close() {
        // Bumping generation and cancelling children stops in-flight merges; listeners, the timer
        // and pending ids are cleared for the next start.
        generation += 1
        scope.coroutineContext.cancelChildren()
        uid = null
        listeners.forEach { it.remove() }
        listeners.clear()
        handler.removeCallbacks(retry)
        pending.clear()
    }

    // Seeded payloads use an empty addDate, while favoriteChanged stamps the current date.
    private fun payload(item: MediaItemUi) = JSONObject()
        .put("id", item.libraryKey)
        .put("addonMeta", item.addonMeta)
        .put("addonType", item.addonType)
        .put("addonContentId", item.contentId)
        .put("name", item.title)
        .put("poster", item.posterPath.orEmpty())
        .put("type", if (item.mediaType == MediaType.Tv) "SERIE" else "MOVIE")
        .put("voteAverage", item.voteAverage)
        .put("imageFilePath", "")
        .put("addDate", "")
        .toString()

    // Time 0 gives the fixed revision "migration", so seeded records for one key tie on every
    // device; other times get a random UUID.
    private fun record(payload: String, deleted: Boolean, time: Long) = JSONObject()
        .put("payload", payload)
        .put("deleted", deleted)
        .put("updatedAt", time)
        .put("revision", if (time == 0L) "migration" else UUID.randomUUID().toString())

    // Later updatedAt wins; equal timestamps are decided by the revision string.
    private fun JSONObject.newer(other: JSONObject?): Boolean {
        // A missing record is always older. With equal updatedAt, revision order decides: 10/"b"
        // beats 10/"a".
        if (other == null || optLong("updatedAt") > other.optLong("updatedAt")) return true
        if (optLong("updatedAt") != other.optLong("updatedAt")) return false
        return optString("revision") > other.optString("revision")
    }

}
