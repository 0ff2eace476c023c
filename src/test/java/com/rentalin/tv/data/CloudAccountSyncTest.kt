/*
 * Checks CloudAccountSync against Firebase. It registers this TV as a device document and uploads
 * its playback settings on the first sign-in. It then pushes later local changes, pulls remote
 * ones, and signs the TV out once its device document is revoked or marked signed out. Firebase
 * callbacks arrive on the main looper, so each step is followed by idle() before anything is
 * asserted.
 */
package com.rentalin.tv.data

import android.content.Context
import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudAccountSyncTest {
    private val repository = TvAccountRepository()

    /**
     * Drains the main looper so that queued Firebase callbacks and listener work run before the
     * next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The device document this TV registered last (the one not yet revoked or signed out). */
    private fun device(settings: CollectionReference): DocumentSnapshot = settings.get().result.documents
        .single { it.id.startsWith("device_") && it.getBoolean("revoked") != true && it.getBoolean("signedOut") != true }

    @After
    fun signOut() {
        // Signing out after every test keeps a signed-in user from leaking into the next test in
        // the same JVM.
        repository.signOut()
        idle()
    }

    @Test
    fun settingsSyncBothWaysAndARevokedOrSignedOutDeviceSignsOut() = runBlocking {
        // nanoTime keeps each run's address new, so createAccount never meets an existing account.
        val email = "viewer${System.nanoTime()}@example.com"
        val uid = repository.createAccount("Ana", email, "secret1").uid
        CloudAccountSync.start(RuntimeEnvironment.getApplication())
        idle()
        // CloudAccountSync keeps the context of the first start() in this JVM; the settings screen writes through the
        // same Application in the app, so the test does too.
        val context = CloudAccountSync::class.java.getDeclaredField("context").apply { isAccessible = true }.get(null) as Context
        val playback = context.getSharedPreferences("playback_options", Context.MODE_PRIVATE)
        val settings = FirebaseFirestore.getInstance().collection("users").document(uid).collection("settings")
        val tv = settings.document("tv")
        val registered = device(settings)
        assertEquals("tv", registered.getString("platform"))
        assertTrue(registered.get("lastSeen") is Timestamp)
        // The first sign-in here uploads this TV's settings.
        assertEquals(listOf<Any?>(10L, "en", true), listOf("seek_seconds", "subtitle_language", "intro_db").map(tv.get(Source.SERVER).result::get))

        // The idle() after the write lets the change reach the server before it is read back with
        // Source.SERVER.
        playback.edit().putInt("seek_seconds", 30).apply()
        idle()
        // Firestore returns whole numbers as Long, hence 30L, although the preference was written
        // as an Int.
        assertEquals(30L, tv.get(Source.SERVER).result.get("seek_seconds"))
        // Another device changes two settings.
        tv.set(mapOf("subtitle_language" to "fr", "auto_next" to true, "updatedAt" to System.currentTimeMillis()), SetOptions.merge())
        idle()
        // The read defaults auto_next to false, so true shows the remote value arrived.
        // seek_seconds keeps the local 30 because the remote write merged only other fields.
        assertEquals(listOf<Any?>("fr", true, 30), listOf(playback.getString("subtitle_language", null), playback.getBoolean("auto_next", false), playback.getInt("seek_seconds", 0)))

        // Revoking this TV from another device signs it out; so does marking it signed out.
        settings.document(registered.id).set(mapOf("revoked" to true), SetOptions.merge())
        idle()
        assertNull(repository.currentUser())
        // Signing in again registers a fresh device document. device() picks that one because the
        // revoked one is filtered out.
        repository.signIn(email, "secret1")
        idle()
        settings.document(device(settings).id).set(mapOf("signedOut" to true), SetOptions.merge())
        idle()
        assertNull(repository.currentUser())
    }
}
