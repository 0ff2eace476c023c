/*
 * Runs TvAccountRepository against Firebase Auth and Firestore. Email accounts are created with a
 * profile document, then signed out and in again. Google sign-in maps an ID token to an account.
 * Each failure gives a readable message and leaves no user signed in. Every test uses a fresh
 * address and signs out afterwards, idling the main looper so auth callbacks run.
 */
package com.rentalin.tv.data

import android.os.Looper
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvAccountRepositoryTest {
    private val repository = TvAccountRepository()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * nanoTime makes each address unused, so creating an account never collides with an earlier
     * run.
     */
    private fun newEmail() = "viewer${System.nanoTime()}@example.com"

    @After
    fun signOut() {
        repository.signOut()
        idle()
    }

    @Test
    fun emailAccountIsCreatedSignedOutAndSignedInAgain() = runBlocking {
        val seen = mutableListOf<String?>()
        // Records the display name on each auth change, with null standing for signed out.
        val listener = repository.addAuthStateListener { seen += it?.displayName }
        idle()
        val email = newEmail()
        // The padded name and email check that both are trimmed before they reach the account and
        // the profile.
        val created = repository.createAccount(" Ana ", " $email ", "secret1")
        idle()
        assertEquals(TvUserUi(created.uid, "Ana", email), created)
        // Source.SERVER skips the local cache, so this shows the profile was written remotely.
        val profile = FirebaseFirestore.getInstance().collection("users").document(created.uid).get(Source.SERVER).result
        assertEquals(listOf(created.uid, "Ana", email), listOf("uid", "displayName", "email").map(profile::getString))
        repository.signOut()
        idle()
        assertNull(repository.currentUser())
        assertEquals(created, repository.signIn(" $email", "secret1"))
        idle()
        repository.removeAuthStateListener(listener)
        // Null when the listener is added, Ana after creating the account, null after signing out,
        // Ana after signing in.
        assertEquals(listOf(null, "Ana", null, "Ana"), seen)
    }

    @Test
    fun googleSignInUsesTheAccountOfItsIdToken() = runBlocking {
        val email = newEmail()
        val user = repository.signInWithGoogleIdToken(email)
        // A Google account without a display name is named after its email address.
        assertEquals(TvUserUi(user.uid, email.substringBefore("@"), email), user)
        repository.signOut()
        // A second sign-in with the same token returns the same user and uid.
        assertEquals(user, repository.signInWithGoogleIdToken(email))
    }

    @Test
    fun failedSignInsSayWhyAndLeaveTheTvSignedOut() = runBlocking {
        val email = newEmail()
        repository.createAccount("Ana", email, "secret1")
        repository.signOut()
        val attempts = listOf<Pair<String, suspend () -> Unit>>(
            "The password is invalid." to { repository.signIn(email, "secret2") },
            "There is no account with this email address." to { repository.signIn(newEmail(), "secret1") },
            "already in use" to { repository.createAccount("Ben", email, "secret1") },
            "at least 6 characters" to { repository.createAccount("Ben", newEmail(), "12345") },
            "no id token" to { repository.signInWithGoogleIdToken(" ") },
        )
        for ((message, attempt) in attempts) {
            val error = runCatching { attempt() }.exceptionOrNull()
            // The assertion message names the expected text and the actual error, so a failure
            // shows what came back.
            assertTrue("$message <- $error", error?.localizedMessage.orEmpty().contains(message))
            assertNull(repository.currentUser())
        }
    }
}
