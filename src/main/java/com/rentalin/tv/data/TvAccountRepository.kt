/*
 * Connects Firebase Auth and Firestore for the TV client. It signs users in and merges a profile
 * document at users/{uid}, then reads and writes per-user watch history under
 * users/{uid}/watch_history. Uploads go through syncProgress, which drops duplicate in-flight
 * requests and allows only two writes at once. writeProgress then resolves each item through
 * identity and either merges the entry in a transaction or writes the resolved entry and
 * tombstones the old document with a redirect. Reads turn document maps back into
 * PlaybackProgressUi through toProgress, and most suspending paths re-check the signed-in uid
 * afterwards, returning quietly if it changed.
 */
package com.rentalin.tv.data

import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.SetOptions
import java.util.Locale
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.tasks.await

class TvAccountRepository {
    /**
     * Built from the default FirebaseApp's context, so Firebase must already be initialized when
     * this repository is constructed, or getInstance throws.
     */
    private val identity = LibraryIdentity(FirebaseApp.getInstance().applicationContext)

    /**
     * Holds "uid:key:updatedAt" strings of uploads in progress, so an identical request arriving
     * meanwhile is dropped instead of written twice.
     */
    private val writing = mutableSetOf<String>()
    /**
     * At most two writeProgress calls run together; further callers suspend until a permit is
     * released.
     */
    private val uploadSlots = Semaphore(permits = 2)
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()

    fun currentUser(): TvUserUi? = auth.currentUser?.toUi()

    /**
     * Returns the wrapped Firebase listener, because removeAuthStateListener needs that exact
     * object; the caller's lambda receives null after sign-out.
     */
    fun addAuthStateListener(listener: (TvUserUi?) -> Unit): FirebaseAuth.AuthStateListener {
        val authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            listener(firebaseAuth.currentUser?.toUi())
        }
        auth.addAuthStateListener(authListener)
        return authListener
    }

    fun removeAuthStateListener(listener: FirebaseAuth.AuthStateListener) {
        auth.removeAuthStateListener(listener)
    }

    suspend fun signIn(email: String, password: String): TvUserUi {
        // Only the email is trimmed. If the profile write below throws, the exception reaches the
        // caller even though the user is already signed in.
        val result = auth.signInWithEmailAndPassword(email.trim(), password).await()
        val user = result.user ?: error("Could not sign in.")
        ensureProfile(user)
        return user.toUi()
    }

    suspend fun createAccount(displayName: String, email: String, password: String): TvUserUi {
        val result = auth.createUserWithEmailAndPassword(email.trim(), password).await()
        val user = result.user ?: error("Could not create account.")
        // The display name is set before ensureProfile so the profile document stores it; the
        // return prefers auth.currentUser to pick up the updated profile.
        user.updateProfile(
            UserProfileChangeRequest.Builder()
                .setDisplayName(displayName.trim())
                .build(),
        ).await()
        ensureProfile(user)
        return auth.currentUser?.toUi() ?: user.toUi()
    }

    suspend fun signInWithGoogleIdToken(idToken: String): TvUserUi {
        // Only the ID token is used; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        val result = auth.signInWithCredential(credential).await()
        val user = result.user ?: error("Could not sign in with Google.")
        ensureProfile(user)
        return user.toUi()
    }

    fun signOut() {
        auth.signOut()
    }

    suspend fun ensureCurrentUserProfile() {
        val user = auth.currentUser ?: return
        ensureProfile(user)
    }

    suspend fun syncProgress(progress: PlaybackProgressUi) {
        val userId = auth.currentUser?.uid ?: return
        // For uid "u1", key "movie_42" and updatedAt 1000 the key is "u1:movie_42:1000"; a repeat
        // with the same timestamp returns at once, while a newer timestamp gives a new key and
        // proceeds.
        val operationKey = "$userId:${progress.key}:${progress.updatedAt}"
        if (!writing.add(operationKey)) return
        try {
            uploadSlots.withPermit {
                // The uid is checked again after waiting for a permit, so a sign-out or account
                // switch during the wait discards the write.
                if (auth.currentUser?.uid == userId) writeProgress(progress)
            }
        } finally {
            // Runs even when the write throws, so a later retry of the same progress is not
            // blocked.
            writing.remove(operationKey)
        }
    }

    private suspend fun writeProgress(progress: PlaybackProgressUi) {
        val user = auth.currentUser ?: return
        val resolvedItem = identity.resolve(progress.item)
        // identity.resolve can suspend, so the account is confirmed again before anything is
        // written.
        if (auth.currentUser?.uid != user.uid) return
        if (resolvedItem.libraryKey == progress.item.libraryKey) {
            val reference = watchHistoryCollection(user.uid).document(progress.toPhoneHistoryKey())
            firestore.runTransaction { transaction ->
                val existing = transaction.get(reference)
                // updatedAt may be stored as epoch millis or as a Firestore Timestamp; a missing
                // value counts as 0, so any local write wins over it.
                val remoteUpdatedAt = when (val value = existing.get("updatedAt")) {
                    is Number -> value.toLong()
                    is Timestamp -> value.toDate().time
                    else -> 0L
                }
                // Last writer wins by timestamp, and an equal timestamp still overwrites.
                if (progress.updatedAt >= remoteUpdatedAt) {
                    val payload = progress.toCloudMap().toMutableMap()
                    // A completion already stored remotely survives a newer, lower progress:
                    // remote completed "true" or progress 0.95 with local percent 0.4 still writes
                    // completed true, unless either side marks the entry deleted.
                    val localConfirmsCompletion = progress.deleted || legacyFlag(existing.get("deleted"))
                    // Keep a completion that is already recorded remotely.
                    if (!localConfirmsCompletion) {
                        if (legacyFlag(existing.get("completed"))) payload["completed"] = true
                        else if ((existing.get("progress") as? Number)?.toDouble()?.let { it >= 0.9 } == true) {
                            payload["completed"] = true
                        }
                    }
                    transaction.set(reference, payload, SetOptions.merge())
                }
                // The transaction body needs a return value; null is enough because only the set
                // matters.
                null
            }.await()
            return
        }

        // Ensure the canonical library document is present before replacing the old id.
        writeProgress(progress.copy(item = resolvedItem))
        // The recursive call has written the resolved entry first, so the tombstone below always
        // points at a document that exists; the uid is re-checked because that call suspended.
        if (auth.currentUser?.uid != user.uid) return
        // This is the document under the old, unresolved key, since progress still carries the
        // original item.
        val legacyReference = watchHistoryCollection(user.uid)
            .document(progress.toPhoneHistoryKey())
        firestore.runTransaction { transaction ->
            val existing = transaction.get(legacyReference)
            val remoteUpdatedAt = when (val value = existing.get("updatedAt")) {
                is Number -> value.toLong()
                is Timestamp -> value.toDate().time
                else -> 0L
            }
            // The tombstone merges only deleted, redirectTo and updatedAt, leaving other fields in
            // place; toProgress skips any document that has redirectTo.
            if (remoteUpdatedAt <= progress.updatedAt) {
                transaction.set(
                    legacyReference,
                    mapOf(
                        "deleted" to true,
                        "redirectTo" to progress.copy(item = resolvedItem).toPhoneHistoryKey(),
                        "updatedAt" to progress.updatedAt,
                    ),
                    SetOptions.merge(),
                )
            }
            null
        }.await()
    }

    /**
     * Marks the document deleted with the device clock as updatedAt; merge keeps its other fields,
     * and nothing happens when signed out.
     */
    suspend fun clearProgress(key: String) {
        val userId = auth.currentUser?.uid ?: return
        watchHistoryCollection(userId).document(key).set(
            mapOf(
                "deleted" to true,
                "updatedAt" to System.currentTimeMillis(),
            ),
            SetOptions.merge(),
        ).await()
    }

    suspend fun clearProgress(progress: PlaybackProgressUi) {
        val userId = auth.currentUser?.uid ?: return
        // Rewrites the whole entry with deleted true and a fresh timestamp, so a newer remote
        // write compared in writeProgress loses to this clear.
        watchHistoryCollection(userId).document(progress.toPhoneHistoryKey()).set(
            progress.copy(updatedAt = System.currentTimeMillis(), deleted = true).toCloudMap(),
            SetOptions.merge(),
        ).await()
    }

    suspend fun fetchProgress(): List<PlaybackProgressUi> {
        val user = auth.currentUser ?: return emptyList()
        // Refreshes the profile document first, so every fetch also writes the user's updatedAt.
        ensureProfile(user)
        return watchHistoryCollection(user.uid).get().await()
            .documents
            .mapNotNull { document ->
                document.data?.toProgress(document.id)
            }
            .sortedByDescending { it.updatedAt }
    }


    /**
     * Remaps every entry to its resolved library key and keeps the newest per key: "movie_a" and
     * "movie_b" both resolving to key 42 become "movie_42", and the one with the larger updatedAt
     * stays, the first on ties.
     */
    suspend fun normalizeProgress(items: List<PlaybackProgressUi>): List<PlaybackProgressUi> {
        val signedInUserId = auth.currentUser?.uid
        val normalized = items.map { progress ->
            val resolvedItem = identity.resolve(progress.item)
            // This return leaves normalizeProgress itself, because map is inline, so an account
            // switch mid-list yields an empty result.
            if (auth.currentUser?.uid != signedInUserId) return emptyList()
            if (resolvedItem.libraryKey == progress.item.libraryKey) progress
            else progress.copy(
                key = progress.copy(item = resolvedItem).toPhoneHistoryKey(),
                item = resolvedItem,
            )
        }
        return normalized.groupBy { it.key }.mapNotNull { (_, values) -> values.maxByOrNull { it.updatedAt } }
    }

    fun observeProgress(
        onProgress: (List<PlaybackProgressUi>) -> Unit,
        onError: (Exception) -> Unit,
    ): ListenerRegistration? {
        // Drops the server-confirmation flag for callers that only need the list.
        return observeProgressSnapshots(
            onProgress = { items, _ -> onProgress(items) },
            onError = onError,
        )
    }

    fun observeProgressSnapshots(
        onProgress: (List<PlaybackProgressUi>, Boolean) -> Unit,
        onError: (Exception) -> Unit,
    ): ListenerRegistration? {
        val user = auth.currentUser ?: return null
        // MetadataChanges.INCLUDE makes the listener fire again when only metadata changes, so
        // callers see cached data first and then the server-confirmed copy.
        return watchHistoryCollection(user.uid).addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, exception ->
            if (auth.currentUser?.uid != user.uid) return@addSnapshotListener
            if (exception != null) {
                onError(exception)
                return@addSnapshotListener
            }
            if (snapshot == null) return@addSnapshotListener
            val progress = snapshot.documents
                .mapNotNull { document -> document.data?.toProgress(document.id) }
                .sortedByDescending { it.updatedAt }
            // Confirmed only when the snapshot came from the server and has no local writes still
            // pending.
            val isServerConfirmed = !snapshot.metadata.isFromCache && !snapshot.metadata.hasPendingWrites()
            onProgress(progress, isServerConfirmed)
        }
    }

    private suspend fun ensureProfile(user: FirebaseUser) {
        // Missing name or email are stored as empty strings, and updatedAt changes on every call.
        val profile = mapOf(
            "uid" to user.uid,
            "displayName" to (user.displayName ?: ""),
            "email" to (user.email ?: ""),
            "updatedAt" to System.currentTimeMillis(),
        )
        // Merge keeps any other fields already in the user document.
        firestore.collection("users").document(user.uid)
            .set(profile, SetOptions.merge())
            .await()
    }

    private fun watchHistoryCollection(uid: String): CollectionReference =
        firestore.collection("users").document(uid).collection("watch_history")

    private fun FirebaseUser.toUi(): TvUserUi = TvUserUi(
        uid = uid,
        displayName = displayName?.takeIf { it.isNotBlank() }
            ?: email?.substringBefore("@")
            ?: "Phantom Movies",
        email = email.orEmpty(),
    )

    /**
     * season and episode are stored as strings, empty when null; completed is forced true at
     * percent 0.9 or more; tmdbId carries libraryKey.
     */
    internal fun PlaybackProgressUi.toCloudMap(): Map<String, Any?> = mapOf(
        "key" to toPhoneHistoryKey(),
        "deleted" to deleted,
        "mediaType" to item.mediaType.toCloudMediaType(),
        "tmdbId" to item.libraryKey,
        "addonType" to item.addonType,
        "addonMeta" to item.addonMeta,
        "addonContentId" to item.contentId,
        "title" to item.title,
        "season" to (seasonNumber?.toString().orEmpty()),
        "episode" to (episodeNumber?.toString().orEmpty()),
        "episodeTitle" to "",
        "posterPath" to (item.posterPath ?: ""),
        "backdropPath" to (item.backdropPath ?: ""),
        "positionMs" to positionMs,
        "durationMs" to durationMs,
        "progress" to percent.toDouble(),
        "completed" to (completed || percent >= 0.9f),
        "updatedAt" to updatedAt,
        "source" to "tv",
    )

    private fun Map<String, Any>.toProgress(documentId: String): PlaybackProgressUi? {
        // Accepts "tv", "series" and "serie" as TV. An empty type falls back to the document id
        // prefix, and anything else counts as a movie.
        val mediaType = (this["mediaType"] as? String).orEmpty().lowercase(Locale.ROOT).let { value ->
            when (value) {
                "tv", "series", "serie" -> MediaType.Tv
                "" -> if (documentId.startsWith("tv_")) MediaType.Tv else MediaType.Movie
                else -> MediaType.Movie
            }
        }
        // Redirect tombstones are not visible entries.
        if (this["redirectTo"] is String) return null
        // A number stored as a double, such as 42.0, becomes "42". Without tmdbId, the id is cut
        // from the document id: "tv_42_s1_e3" gives "42", and a blank result drops the document.
        val mediaId = this["tmdbId"]?.toString()?.removeSuffix(".0")?.takeIf(String::isNotBlank)
            ?: documentId.removePrefix("movie_")
                .removePrefix("tv_")
                .substringBeforeLast("_s")
                .takeIf(String::isNotBlank)
            ?: return null
        // Non-numeric ids get 0 here and are kept as contentId below instead.
        val resolvedMediaId = mediaId.toIntOrNull() ?: 0
        // A document without a title is dropped unless it is deleted, so deletions still come
        // through with an empty title.
        val title = this["title"] as? String ?: if (!legacyFlag(this["deleted"])) return null else ""
        val percent = (this["progress"] as? Number)?.toFloat() ?: 0f
        // Field values win. Otherwise the document id is parsed, so "tv_42_s1_e3" gives season 1
        // and episode 3.
        val season = valueAsInt("season") ?: Regex("_s(\\d+)_e").find(documentId)
            ?.groupValues?.get(1)?.toIntOrNull()
        val episode = valueAsInt("episode") ?: Regex("_e(\\d+)$").find(documentId)
            ?.groupValues?.get(1)?.toIntOrNull()
        // Keep the phone's key shape.
        val compositeKey = if (mediaType == MediaType.Tv) {
            "tv_${mediaId}_s${season ?: ""}_e${episode ?: ""}"
        } else {
            "movie_$mediaId"
        }
        val id = compositeKey.ifBlank { documentId }
        return PlaybackProgressUi(
            key = id,
            item = MediaItemUi(
                id = resolvedMediaId,
                title = title,
                overview = "",
                posterPath = this["posterPath"] as? String,
                backdropPath = this["backdropPath"] as? String,
                releaseDate = null,
                voteAverage = 0.0,
                mediaType = mediaType,
                watchProgressPercent = percent,
                contentId = this["addonContentId"] as? String
                    ?: mediaId.takeIf { it.toIntOrNull() == null }.orEmpty(),
                addonType = this["addonType"] as? String ?: "",
                addonMeta = this["addonMeta"] as? String ?: "",
            ),
            positionMs = (this["positionMs"] as? Number)?.toLong() ?: 0L,
            durationMs = (this["durationMs"] as? Number)?.toLong() ?: 0L,
            seasonNumber = season,
            episodeNumber = episode,
            updatedAt = when (val value = this["updatedAt"]) {
                is Number -> value.toLong()
                is Timestamp -> value.toDate().time
                else -> 0L
            },
            deleted = legacyFlag(this["deleted"]),
            completed = legacyFlag(this["completed"]),
        )
    }

    /**
     * "TRUE" and 1 are true, while 0.5 is false because toInt truncates it to 0. null and other
     * types are false.
     */
    internal fun legacyFlag(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true)
        is Number -> value.toInt() != 0
        else -> false
    }

    /**
     * 2.7 gives 2, "3" gives 3, and "x" or a missing field give null.
     */
    private fun Map<String, Any>.valueAsInt(field: String): Int? = when (val value = this[field]) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /**
     * Used as the Firestore document id. A TV item without season or episode yields "tv_42_s_e".
     */
    internal fun PlaybackProgressUi.toPhoneHistoryKey(): String {
        return if (item.mediaType == MediaType.Tv) {
            "tv_${item.libraryKey}_s${seasonNumber ?: ""}_e${episodeNumber ?: ""}"
        } else {
            "movie_${item.libraryKey}"
        }
    }

    /**
     * The when is exhaustive, so a new MediaType value fails to compile until it is mapped here.
     */
    private fun MediaType.toCloudMediaType(): String = when (this) {
        MediaType.Movie -> "movie"
        MediaType.Tv -> "tv"
    }

}
