/*
 * Tests the profile screen's sign-in, supporter appearance and library favourites sync through
 * MainActivity, against Firebase Auth and Firestore. newAppProcess() (order 0) sets up before the
 * Compose rule launches the activity. After each test signOut() re-enables Firestore's network and
 * signs out, so the next one starts online and signed out. The helpers wait for a text first and
 * then click through the OnClick semantics action, not a touch. Tests that need an account call
 * signedIn() before navigating. favourites() reads the users/<uid>/settings/sync_favorites
 * document from the server to see what the app pushed.
 */
package com.rentalin.tv.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.rentalin.tv.MainActivity
import com.rentalin.tv.data.TvAccountRepository
import com.rentalin.tv.supporter.SupporterStore
import com.rentalin.tv.ui.theme.SupporterColors
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings › My profile and the library as the signed-in account sees them, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AccountScreensTest {
    @get:Rule(order = 0)
    val standIns = newAppProcess()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * nanoTime makes the address unique, so creating the account never meets one left by an
     * earlier run.
     */
    private val email = "viewer${System.nanoTime()}@example.com"
    private val store get() = FirebaseFirestore.getInstance()

    @After
    fun signOut() {
        // Undoes the disableNetwork a test may have left, since the Firestore instance outlives
        // the test.
        store.enableNetwork()
        FirebaseAuth.getInstance().signOut()
        app.waitForIdle()
    }

    /**
     * Matches by substring by default, so a message also counts inside longer text.
     */
    private fun shown(text: String, matcher: SemanticsMatcher = hasText(text, substring = true)) =
        app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, matcher: SemanticsMatcher = hasText(text, substring = true)) = app.waitRunning(20_000) { shown(text, matcher) }

    private fun click(text: String) {
        waitFor(text)
        // The click action, as the remote's OK gives it: dialogs scroll, and a touch would need the node in view.
        app.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Shows the message, then dismisses it. */
    private fun dismissed(message: String) {
        waitFor(message)
        click("Dismiss")
        // Waits until the message is gone so the next step cannot see it still showing.
        app.waitRunning(5_000) { !shown(message) }
    }

    /**
     * Matches the editable node whose text includes the field's label. Replacement overwrites the
     * earlier value, so retyping corrects a field.
     */
    private fun type(field: String, text: String) = app.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)

    /** Past the start-up prompts (the stand-in has a newer release; the reporting notice shows once). */
    private fun started() {
        click("On next launch")
        // The notice shows only on a first start, so it is clicked only when present.
        if (shown("Got it")) click("Got it")
    }

    private fun rail(page: String) = app.onNodeWithContentDescription(page).performSemanticsAction(SemanticsActions.OnClick)

    private fun openProfile() {
        started()
        rail("Settings")
        click("My profile")
    }

    /** Opens the title from its home card, adds it to the library, and goes back to the library page. */
    private fun addToLibraryFromHome(title: String) {
        started()
        val card = hasClickAction() and hasText(title)
        waitFor(title, card)
        // A title can appear on more than one card, and the first is opened.
        app.onAllNodes(card).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        click("Add to library")
        waitFor("In library")
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        rail("Library")
    }

    /**
     * Creating the account signs it in. runBlocking waits for that and returns the uid.
     */
    private fun signedIn(): String = runBlocking { TvAccountRepository().createAccount("Ana", email, "secret1").uid }

    @Suppress("UNCHECKED_CAST")
    private fun favourites(uid: String) = store.collection("users").document(uid).collection("settings").document("sync_favorites")
        .get(Source.SERVER).result.get("entries") as Map<String, Map<String, Any?>>?

    @Test
    fun createAccountChecksEachFieldThenSignsIn() {
        openProfile()
        click("Sign in to Phantom")
        click("Create account")
        type("E-mail", email)
        type("Password", "secret1")
        type("Confirm password", "secret1")
        click("Create account")
        // The form checks the display name first, then the password match, then the length. "abc"
        // has 3 characters, under the 6 required.
        dismissed("Enter a display name.")
        type("Display name", "Ana")
        type("Confirm password", "secret2")
        click("Create account")
        dismissed("Passwords do not match.")
        type("Password", "abc")
        type("Confirm password", "abc")
        click("Create account")
        dismissed("Password must be at least 6 characters.")
        type("Password", "secret1")
        type("Confirm password", "secret1")
        click("Create account")
        waitFor("Signed in as Ana · $email")
    }

    @Test
    fun googleSignInThroughTheLauncherAndSignOut() {
        openProfile()
        click("Sign in to Phantom")
        val activity = shadowOf(app.activity)
        // The sign-in stand-in's answer: the result Intent carries the id token, or none.
        fun answer(result: Intent) {
            click("Sign in with Google")
            app.waitForIdle()
            app.waitRunning(5_000) { activity.peekNextStartedActivityForResult() != null }
            val request = activity.nextStartedActivityForResult
            assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.action)
            activity.receiveResult(request.intent, Activity.RESULT_OK, result)
        }
        // An Intent without an idToken extra must be treated as cancelled. The next one, carrying
        // one, signs in.
        answer(Intent())
        dismissed("Google sign in was cancelled or returned no account.")
        answer(Intent().putExtra("idToken", email))
        waitFor("Signed in as viewer")
        click("Sign out")
        waitFor("Sign in to Phantom")
    }

    @Test
    fun supporterProfileSavesFreeChoicesAndOpensLockedOnesWithAMembership() {
        val uid = signedIn()
        openProfile()
        click("Edit appearance")
        click("Jade")
        click("Save")
        // The saved choice is read from SupporterStore's state. The idle wait lets SupporterColors
        // catch up before it is asserted.
        app.waitRunning(5_000) { SupporterStore.state.value.appearance.theme == "jade" }
        app.waitForIdle()
        assertEquals("jade", SupporterColors.choice.id)

        // Scrolls the list that contains the Account section until the locked appearance is in
        // view.
        app.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Account"))).performScrollToNode(hasText("Emerald Dragon · Supporter"))
        click("Emerald Dragon · Supporter")
        waitFor("Preview only. Supporter required for this appearance.")
        // Save stays disabled while a locked appearance is only previewed.
        app.onNodeWithText("Save").assertIsNotEnabled()

        // A supporter membership valid for one more day (86,400,000 ms). The screen must pick it
        // up without reopening.
        store.collection("supporter_memberships").document(uid)
            .set(mapOf("tier" to "supporter", "validUntil" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L))))
        waitFor("Emerald Dragon")
        // Once the membership is seen, the label drops its "· Supporter" suffix, and Save becomes
        // enabled.
        app.waitRunning(5_000) { !shown("Emerald Dragon · Supporter") }
        app.onNodeWithText("Save").assertIsEnabled().performClick()
        app.waitRunning(5_000) { SupporterStore.state.value.effective.avatar == "dragon" }
    }

    @Test
    fun favouritesGoToTheCloudAndComeBackFromAnotherDevice() {
        val uid = signedIn()
        addToLibraryFromHome("Deep Field")
        // Deep Field's entry, keyed 1009, must reach the server marked not deleted.
        app.waitRunning(5_000) { favourites(uid)?.get("1009")?.get("deleted") == false }
        // Another device adds a title to the same account.
        val phone = JSONObject().put("id", "1001").put("name", "Harbor Lights").put("type", "MOVIE").toString()
        // merge keeps the existing 1009 entry while adding 1001. The payload is a JSON string with
        // the title's id, name and type.
        store.collection("users").document(uid).collection("settings").document("sync_favorites").set(mapOf("entries" to mapOf(
            "1001" to mapOf("payload" to phone, "deleted" to false, "updatedAt" to System.currentTimeMillis(), "revision" to "phone-1"))), SetOptions.merge())
        // The library must then show both the other device's title and the local one.
        waitFor("Harbor Lights")
        waitFor("Deep Field")
    }

    @Test
    fun favouriteSyncErrorShowsUntilTheRetryGetsThrough() {
        val uid = signedIn()
        // Disabling Firestore's network before the add makes the first push fail, so the error
        // shows.
        store.disableNetwork()
        addToLibraryFromHome("Deep Field")
        waitFor("Favorites could not sync.")
        // Back online, the store's server snapshot reaches the sync: the message clears and the kept change is pushed.
        store.enableNetwork()
        app.waitRunning(5_000) { !shown("Favorites could not sync.") }
        // The kept change must reach the server once the network is back.
        assertEquals(false, favourites(uid)?.get("1009")?.get("deleted"))
    }
}
