/*
 * Keeps the signed-in user's supporter membership, appearance choice and feature polls in state
 * flows that screens can observe. start attaches to auth changes and schedules a one-minute loop
 * that rechecks membership from the server once the last verification is over twelve hours old.
 * attach bumps epoch, removes every listener, seeds state from the per-user SharedPreferences JSON
 * and registers Firestore listeners for the membership and appearance documents. Each async
 * callback checks its captured uid and epoch through current, so results for an earlier account
 * are dropped. save and vote write to Firestore, and cache mirrors granted tier, expiry and
 * appearance back to preferences.
 */
package com.rentalin.tv.supporter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Source
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Server-verified membership and cosmetic appearance preferences. Appearance is
 * stored in a separate settings document.
 */
object SupporterStore {
    /**
     * The observable supporter state; every update replaces the value with a copy rather than
     * changing it in place.
     */
    private val mutable = MutableStateFlow(SupporterState())
    val state: StateFlow<SupporterState> = mutable
    /**
     * saveRevision increments for each accepted save so only the newest save's callbacks touch
     * state; epoch increments in attach so callbacks captured under an older epoch are ignored.
     */
    private var saveRevision = 0L
    private var epoch = 0L

    private val pollState = MutableStateFlow<List<FeaturePoll>>(emptyList())
    val polls: StateFlow<List<FeaturePoll>> = pollState
    private val pollMessage = MutableStateFlow<String?>(null)
    val pollsMessage: StateFlow<String?> = pollMessage
    /**
     * Set once by start so repeated calls do not add a second auth listener or a second poll loop.
     */
    private var started = false
    private var app: Context? = null
    /**
     * Keeps at most one periodic server check in flight; its completion listener clears it.
     */
    private var checkingMembership = false
    /**
     * listeners holds the membership and appearance registrations and voteListeners holds one per
     * open poll; attach removes both lists plus pollListener.
     */
    private val listeners = mutableListOf<ListenerRegistration>()
    private val voteListeners = mutableListOf<ListenerRegistration>()
    private var pollListener: ListenerRegistration? = null
    private val db get() = FirebaseFirestore.getInstance()
    private val auth get() = FirebaseAuth.getInstance()

    /**
     * Needs app, which only start sets, so app!! throws before start. Each uid gets its own
     * preferences file, so accounts on one device keep separate caches.
     */
    private fun prefs(uid: String) = app!!.getSharedPreferences("supporter_$uid", Context.MODE_PRIVATE)
    /**
     * True only if the same user is still signed in and attach has not run since generation was
     * captured.
     */
    private fun current(uid: String, generation: Long) = auth.currentUser?.uid == uid && epoch == generation

    @JvmStatic
    fun start(context: Context) {
        if (started) return
        started = true
        app = context.applicationContext
        ProfileArtwork.load(context.applicationContext)
        // FirebaseAuth calls an auth state listener on registration as well, so attach runs for
        // the current user right away and again on every sign-in or sign-out.
        auth.addAuthStateListener { attach() }
        val main = Handler(Looper.getMainLooper())
        // The runnable reposts itself every 60 000 ms on the main looper.
        main.postDelayed(object : Runnable {
            override fun run() {
                val snapshot = mutable.value
            // Drop a granted tier once it is no longer in effect.
            if (snapshot.granted != SupporterTier.FREE && snapshot.tier == SupporterTier.FREE) mutable.value = snapshot.copy(granted = SupporterTier.FREE)
            // Periodically prove membership from the server outside Firestore's cache.
            if (snapshot.uid.isNotEmpty() && System.currentTimeMillis() - snapshot.verifiedAt > 43_200_000L && !checkingMembership) {
                checkingMembership = true
                val generation = epoch
                // Source.SERVER fails instead of answering from cache, so a failed read leaves
                // granted and verifiedAt unchanged and a later tick tries again.
                db.collection("supporter_memberships").document(snapshot.uid).get(Source.SERVER).addOnCompleteListener { r ->
                    checkingMembership = false
                    // The result is ignored if the user changed or attach ran while the request
                    // was pending.
                    if (current(snapshot.uid, generation) && r.isSuccessful) {
                        val d = r.result
                        val now = System.currentTimeMillis()
                        val until = d.getTimestamp("validUntil")?.toDate()?.time ?: 0L
                        // A missing validUntil reads as 0 and grants FREE; for example, validUntil
                        // one hour ahead with tier "plus" grants PLUS.
                        mutable.value = mutable.value.copy(granted = if (until > now) tier(d.getString("tier")) else SupporterTier.FREE, validUntil = until, verifiedAt = now)
                        cache()
                    }
                }
            }
            main.postDelayed(this, 60_000)
            }
        }, 60_000)
    }

    private fun attach() {
        // Incremented before the old listeners are removed so any of their callbacks still queued
        // fail current.
        epoch++
        listeners.forEach { it.remove() }; listeners.clear(); pollListener?.remove(); pollListener = null; voteListeners.forEach { it.remove() }; voteListeners.clear(); pollState.value = emptyList(); pollMessage.value = null
        // When signed out, state resets to an empty SupporterState and no listeners are
        // registered.
        val user = auth.currentUser ?: run { mutable.value = SupporterState(); return }
        val uid = user.uid
        val generation = epoch
        val p = prefs(uid)
        // Missing or malformed JSON falls back to an empty object, which yields FREE, zero times
        // and the default appearance strings.
        val j = runCatching { JSONObject(p.getString("state", "{}")!!) }.getOrDefault(JSONObject())
        mutable.value = SupporterState(uid, user.displayName.orEmpty(), user.email.orEmpty(), user.photoUrl?.toString(),
            tier(j.optString("tier")), j.optLong("until"), j.optLong("verified"), Appearance(j.optString("avatar", "account"), j.optString("theme", "phantom"), j.optString("background", "plain")))

        listeners += db.collection("supporter_memberships").document(uid)
            .addSnapshotListener(MetadataChanges.INCLUDE) { d, e ->
                if (!current(uid, generation)) return@addSnapshotListener
                if (e != null) { mutable.value = mutable.value.copy(message = "Membership could not refresh. Try again when connected."); return@addSnapshotListener }
                // Only server-confirmed snapshots change membership; cached data or pending local
                // writes are skipped so a stale cache cannot grant a tier.
                if (d == null || d.metadata.isFromCache || d.metadata.hasPendingWrites()) return@addSnapshotListener
                val now = System.currentTimeMillis()
                val until = d.getTimestamp("validUntil")?.toDate()?.time ?: 0L
                mutable.value = mutable.value.copy(granted = if (until > now) tier(d.getString("tier")) else SupporterTier.FREE, validUntil = until, verifiedAt = now, message = null)
                cache()
            }
        listeners += db.collection("users").document(uid).collection("settings").document("appearance")
            .addSnapshotListener { d, e ->
                if (!current(uid, generation)) return@addSnapshotListener
                if (e != null) { mutable.value = mutable.value.copy(message = "Appearance sync is unavailable. Your saved appearance is kept on this device."); return@addSnapshotListener }
                // A server-confirmed missing document resets appearance to defaults; a miss
                // reported from cache is ignored.
                if (d != null && !d.exists() && !d.metadata.isFromCache) {
                    mutable.value = mutable.value.copy(appearance = Appearance())
                    cache()
                }
                if (d == null || !d.exists()) return@addSnapshotListener
                val a = Appearance(
                    d.getString("avatar") ?: "account",
                    d.getString("theme") ?: "phantom",
                    d.getString("background") ?: "plain",
                )
                // A combination that SupporterCatalog rejects is dropped and the current
                // appearance is kept.
                if (SupporterCatalog.valid(a)) { mutable.value = mutable.value.copy(appearance = a); cache() }
            }
    }

    /**
     * Unknown or null strings map to FREE; cache writes the matching strings back, with "free" for
     * anything else.
     */
    private fun tier(value: String?) = when (value) {
        "plus" -> SupporterTier.PLUS
        "supporter" -> SupporterTier.SUPPORTER
        else -> SupporterTier.FREE
    }

    private fun cache() {
        val s = mutable.value
        // Nothing is cached while signed out.
        if (s.uid.isEmpty()) return
        val tier = when (s.granted) { SupporterTier.PLUS -> "plus"; SupporterTier.SUPPORTER -> "supporter"; else -> "free" }
        val j = JSONObject().put("tier", tier).put("until", s.validUntil).put("verified", s.verifiedAt)
            .put("avatar", s.appearance.avatar).put("theme", s.appearance.theme).put("background", s.appearance.background)
        prefs(s.uid).edit().putString("state", j.toString()).apply()
    }

    /**
     * Reattaches listeners only after start has set app; before that it does nothing.
     */
    fun refresh() { if (app != null) attach() }

    fun save(a: Appearance, done: (Boolean, String?) -> Unit) {
        val snapshot = mutable.value
        val uid = snapshot.uid
        val generation = epoch
        if (uid.isEmpty()) return done(false, "Sign in with Google or email to save your appearance.")
        // Rejected when the required tier's ordinal exceeds the state's tier ordinal, so the
        // declaration order of SupporterTier constants matters.
        if (!SupporterCatalog.valid(a) || SupporterCatalog.required(a).ordinal > snapshot.tier.ordinal) return done(false, "This combination requires ${SupporterCatalog.required(a).label}. Memberships are coming soon.")
        val revision = ++saveRevision
        val before = snapshot
        // Optimistic update: state and cache take the new appearance before the write finishes,
        // and done is called at once, so a caller can be called back twice.
        mutable.value = snapshot.copy(appearance = a, message = "Appearance saved on this device; syncing…")
        cache()
        done(true, "Appearance saved on this device; syncing…")
        db.collection("users").document(uid).collection("settings").document("appearance")
            .set(mapOf("avatar" to a.avatar, "theme" to a.theme, "background" to a.background))
            .addOnSuccessListener { if (current(uid, generation) && revision == saveRevision) { mutable.value = mutable.value.copy(message = "Appearance synced"); done(true, "Appearance synced") } }
            .addOnFailureListener {
                if (current(uid, generation) && revision == saveRevision) {
                // Rolls back to the appearance held before this save, not to a value read from the
                // server.
                mutable.value = mutable.value.copy(appearance = before.appearance, message = "Could not save appearance. Please refresh your membership and try again.")
                cache(); done(false, mutable.value.message!!)
                }
            }
    }

    /**
     * Loads published feature polls without creating duplicate listeners and
     * tracks the signed-in user's vote in each open poll.
     */
    fun loadPolls() {
        val uid = mutable.value.uid
        val generation = epoch
        if (uid.isEmpty()) { pollMessage.value = "Sign in to see feature polls."; return }
        // An existing listener means polls are already loading; a new one is only made after
        // attach clears pollListener.
        if (pollListener != null) return
        pollMessage.value = "Loading polls…"
        pollListener = db.collection("supporter_polls").whereEqualTo("published", true)
            .addSnapshotListener { d, e ->
                if (!current(uid, generation)) return@addSnapshotListener
                if (e != null) { pollMessage.value = "Polls could not load. Please try again later."; return@addSnapshotListener }
                // Each snapshot rebuilds the vote listeners from scratch so polls that closed or
                // were removed stop being watched.
                voteListeners.forEach { it.remove() }; voteListeners.clear()
                val rows = d?.documents.orEmpty().mapNotNull { doc ->
                    val title = doc.getString("title") ?: return@mapNotNull null
                    val options = (doc.get("options") as? List<*>)?.filterIsInstance<String>() ?: return@mapNotNull null
                    val endsAt = doc.getTimestamp("endsAt")?.toDate()?.time ?: 0L
                    // A poll is kept only with 2 to 8 string options and an endsAt in the future;
                    // a missing endsAt reads as 0 and drops it, and so does a poll with 9 options.
                    if (options.size in 2..8 && endsAt > System.currentTimeMillis()) FeaturePoll(doc.id, title, options, endsAt) else null
                }.sortedBy { it.endsAt }
                pollState.value = rows
                pollMessage.value = if (rows.isEmpty()) "No open feature polls yet." else null
                rows.forEach { poll ->
                    voteListeners += db.collection("supporter_polls").document(poll.id).collection("votes").document(uid)
                        .addSnapshotListener { vote, error ->
                            if (!current(uid, generation) || error != null) return@addSnapshotListener
                            // Patches only the matching poll's myOption; a missing vote document
                            // gives null.
                            pollState.value = pollState.value.map { if (it.id == poll.id) it.copy(myOption = vote?.getString("option")) else it }
                        }
                }
            }
    }

    fun vote(poll: FeaturePoll, option: String, done: (String) -> Unit) {
        val s = mutable.value
        val generation = epoch
        // Voting needs a signed-in user whose state tier is not FREE.
        if (s.uid.isEmpty() || s.tier == SupporterTier.FREE) return done("Feature voting is available to Supporter and Supporter Plus members.")
        // Checked against the poll as last loaded, so a poll that closed since loading is refused
        // here.
        if (!poll.options.contains(option) || poll.endsAt <= System.currentTimeMillis()) return done("This poll has closed.")
        db.collection("supporter_polls").document(poll.id).collection("votes").document(s.uid)
            .set(mapOf("option" to option, "updatedAt" to FieldValue.serverTimestamp()))
            .addOnSuccessListener { if (current(s.uid, generation)) done("Vote saved") }
            .addOnFailureListener { if (current(s.uid, generation)) done("Vote could not be saved. Check your connection and membership, then retry.") }
    }
}
