/*
 * Checks that favourites and add-on configurations in LocalLibraryStore travel through
 * TvLibrarySync to per-user Firestore documents under users/{uid}/settings, and that entries
 * written there by other devices flow back into the local store. Each test signs up a fresh
 * account and starts sync with its uid. It then alternates local changes reported to the sync
 * object with merged writes that imitate another device, running the main looper after each so
 * listeners deliver. Entries are maps keyed by item id, holding a JSON payload, a deleted flag,
 * updatedAt and a revision, and the later updatedAt decides which side wins.
 */
package com.rentalin.tv.data

import android.app.Application
import android.os.Looper
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.rentalin.tv.torrent.TorrentPreferences
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvLibrarySyncTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val repository = TvAccountRepository()
    private val library = LocalLibraryStore(app)
    private val errors = mutableListOf<String?>()
    private var changes = 0
    /**
     * Both error callbacks append to errors, so the first test can assert that the last one is
     * null. The final lambda counts how often sync changed the local store.
     */
    private val sync = TvLibrarySync(app, library, { errors += it }, { errors += it }) { changes++ }
    private lateinit var uid: String
    /**
     * Id 603 becomes the entry key "603" in the favourites document.
     */
    private val matrix = MediaDetailsUi(603, "The Matrix", "The Matrix", "", "/matrix.jpg", null, "1999-03-31", 8.2, 136, emptyList(), MediaType.Movie)

    /**
     * Firestore and sync callbacks are posted to the main looper, so writes and listener results
     * reach assertions only after this drains it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun settings(name: String): DocumentReference =
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("settings").document(name)

    @Suppress("UNCHECKED_CAST")
    private fun entries(name: String) = settings(name).get(Source.SERVER).result.get("entries") as Map<String, Map<String, Any?>>

    /** Writes one entry as another device does. */
    private fun remote(name: String, key: String, payload: JSONObject, deleted: Boolean, updatedAt: Long) =
        settings(name).set(mapOf("entries" to mapOf(key to mapOf("payload" to payload.toString(), "deleted" to deleted,
            "updatedAt" to updatedAt, "revision" to "phone-$updatedAt"))), SetOptions.merge()).also { idle() }

    @Before
    fun signIn() = runBlocking {
        // The nanoTime in the e-mail keeps each test's account distinct from every earlier one.
        uid = repository.createAccount("Ana", "viewer${System.nanoTime()}@example.com", "secret1").uid
    }

    @After
    fun signOut() {
        // Sync is closed before signing out, so its listeners stop ahead of the account change.
        // idle then flushes callbacks queued by either step.
        sync.close()
        repository.signOut()
        idle()
    }

    @Test
    fun favouritesAndAddonsGoToTheCloudAndComeBackFromOtherDevices() {
        sync.start(uid)
        idle()
        library.toggleFavorite(matrix)
        // Toggling the store alone uploads nothing; the test reports the change to sync itself,
        // with true meaning it is now a favourite.
        sync.favoriteChanged(matrix, true)
        idle()
        val saved = entries("sync_favorites").getValue("603")
        assertEquals(false, saved["deleted"])
        // The payload keeps the id as a string and writes MediaType.Movie as "MOVIE". The remote
        // write below uses "SERIE", which comes back as MediaType.Tv.
        assertEquals(listOf("603", "The Matrix", "MOVIE"), JSONObject(saved["payload"] as String).let { p -> listOf("id", "name", "type").map(p::getString) })

        remote("sync_favorites", "1399", JSONObject().put("id", "1399").put("name", "Thrones").put("type", "SERIE"), false, System.currentTimeMillis())
        assertEquals(setOf("The Matrix" to MediaType.Movie, "Thrones" to MediaType.Tv), library.favoriteItems().map { it.title to it.mediaType }.toSet())
        assertTrue(changes > 0)

        val manifest = "https://addon.example/films/manifest.json"
        // The entry key is derived from the manifest URL, so every device that installs the same
        // add-on uses the same key.
        val id = TorrentPreferences.stableId(manifest)
        sync.addonChanged(id, JSONObject().put("id", id).put("manifest", manifest).put("name", "Example Films").toString(), false)
        idle()
        assertEquals(manifest, JSONObject(entries("sync_addons").getValue(id)["payload"] as String).getString("manifest"))
        // Another device removes the add-on; a refresh reads it back from the server.
        remote("sync_addons", id, JSONObject().put("id", id).put("manifest", manifest), true, System.currentTimeMillis() + 1_000)
        // The removal was stamped a second after now, so it is newer than the upload made just
        // above and removes the local configuration.
        sync.refresh()
        idle()
        assertEquals(0, JSONArray(library.addonConfigurations()).length())
        // A device whose clock runs ahead adds it again; removing it here still reaches the cloud.
        remote("sync_addons", id, JSONObject().put("id", id).put("manifest", manifest), false, System.currentTimeMillis() + 60_000)
        assertEquals(1, JSONArray(library.addonConfigurations()).length())
        // A local removal made after a remote entry stamped a minute ahead must still be uploaded
        // as deleted and empty the store. The local change is not dropped just because another
        // clock runs fast.
        sync.addonChanged(id, JSONObject().put("id", id).put("manifest", manifest).toString(), true)
        idle()
        assertEquals(true, entries("sync_addons").getValue(id)["deleted"])
        assertEquals(0, JSONArray(library.addonConfigurations()).length())
        assertEquals(null, errors.lastOrNull())
    }

    @Test
    fun newerEntryWinsAndOldFavouritesAreCarriedOver() {
        // A favourite kept on this TV before sign-in is seeded at time 0 and uploaded.
        library.toggleFavorite(matrix)
        sync.start(uid)
        idle()
        // The favourite from before sign-in is seeded with updatedAt 0, so any remote entry with a
        // real timestamp, even 5, replaces it.
        assertEquals(0L, entries("sync_favorites").getValue("603")["updatedAt"])
        // Any dated change from another device beats the seed: here a removal.
        remote("sync_favorites", "603", JSONObject().put("id", "603"), true, 5)
        assertEquals(emptyList<MediaItemUi>(), library.favoriteItems())

        // A change made here afterwards is newer than an older one from another device, and is pushed back.
        library.toggleFavorite(matrix)
        sync.favoriteChanged(matrix, true)
        idle()
        // A removal stamped 6 is older than the local change just made at the current time. It is
        // ignored, and the local entry stays uploaded as not deleted.
        remote("sync_favorites", "603", JSONObject().put("id", "603"), true, 6)
        assertEquals(listOf("The Matrix"), library.favoriteItems().map { it.title })
        assertEquals(false, entries("sync_favorites").getValue("603")["deleted"])

        // The phone's older favourites collection only adds titles missing here.
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("favorites").document("27205")
            .set(mapOf("movieId" to 27205, "title" to "Inception", "posterPath" to "/inception.jpg"))
        // The separate favorites collection stores movieId as a number. After idle it is merged in
        // as a new sync_favorites entry keyed "27205", while The Matrix stays.
        idle()
        assertEquals(setOf("The Matrix", "Inception"), library.favoriteItems().map { it.title }.toSet())
        assertEquals(setOf("603", "27205"), entries("sync_favorites").keys)
    }
}
