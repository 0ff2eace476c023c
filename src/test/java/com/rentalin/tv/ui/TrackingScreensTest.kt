/*
 * Exercises the tracking-account features end to end from the app's screens. It covers connecting
 * through a device-code sign-in, the shelves and lists the account adds, hiding a shelf, syncing,
 * disconnecting and the title page's list dialog. The order-0 rule's block runs as newAppProcess's
 * reset step: it installs a test keystore, signs Firebase out and clears the started flag of
 * TrackingConnections, all before the order-1 rule launches MainActivity. connectTrakt is the
 * common setup. It reads the shown code, approves it with a direct HTTP POST as a viewer on
 * another device would, then advances the main clock.
 */
package com.rentalin.tv.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.google.firebase.auth.FirebaseAuth
import com.rentalin.tv.MainActivity
import com.rentalin.tv.torrent.TestAndroidKeyStore
import com.rentalin.tv.torrent.TrackingConnections
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Tracking accounts from the app's own screens: Settings › My profile, the home shelves and the title page's library button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TrackingScreensTest {
    @get:Rule(order = 0)
    val standIns = newAppProcess {
        TestAndroidKeyStore.install()
        FirebaseAuth.getInstance().signOut()
        // Each test is a fresh app process: TrackingConnections starts once per process with that process's app.
        TrackingConnections::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Looks once without waiting, which lets it be polled inside waitRunning.
     */
    private fun shows(matcher: SemanticsMatcher) = app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = app.waitRunning { shows(hasText(text)) }

    private fun open(destination: String) = app.onNodeWithContentDescription(destination).performClick()

    /**
     * Collects the text of every matching node in the unmerged tree, in tree order. The empty
     * substring matches any node with text, so nodes without text are left out, and a node with
     * several Text entries contributes each.
     */
    private fun texts(matcher: SemanticsMatcher) = app.onAllNodes(matcher and hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

    private fun myProfile() {
        open("Settings")
        app.onNodeWithText("My profile").performClick()
    }

    /** Starts on the home, past the notices shown at start, and connects Trakt as avery from Settings › My profile. */
    private fun connectTrakt() {
        waitFor("Trending Movies")
        // Each start-up notice is clicked only if it shows at that moment; nothing waits for it to
        // appear.
        for (notice in listOf("On next launch", "Got it")) if (shows(hasText(notice))) app.onNodeWithText(notice).performClick()
        myProfile()
        app.onNodeWithText("Connect Trakt").performScrollTo().performClick()
        // The test host resumes the sign-in effect off the main thread, and a dialog composed at that moment can miss
        // its first writes: then it is closed and opened again, at most twice more.
        for (retry in 1..2) {
            // runCatching turns the 10-second timeout into a retry instead of a failure. After the
            // two retries, the wait below uses the 30-second default and fails the test if the
            // code still does not show.
            if (runCatching { app.waitRunning(10_000) { shows(hasText("Code: ", substring = true)) } }.isSuccess) break
            // Matching only inside the dialog keeps the click off any other Close on screen.
            app.onNode(hasText("Close") and hasAnyAncestor(isDialog())).performClick()
            app.onNodeWithText("Connect Trakt").performScrollTo().performClick()
        }
        app.waitRunning { shows(hasText("Code: ", substring = true)) }
        // The code and the activation link show; approving the code on the activation page ends the polling connected.
        val code = app.onNodeWithText("Code: ", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text.removePrefix("Code: ")
        app.onNodeWithText("https://tracking-api.example/activate").assertExists()
        val form = FormBody.Builder().add("user_code", code).add("username", "avery").build()
        // The response is closed by use. A 200 means the approval was accepted for that code.
        OkHttpClient().newCall(Request.Builder().url("https://tracking-api.example/activate").post(form).build()).execute()
            .use { assertEquals(200, it.code) }
        // Advancing the main clock lets composition-scoped delays of up to 6 seconds end without
        // real waiting. The connection counts as done only once the disconnect button shows and no
        // dialog remains.
        app.mainClock.advanceTimeBy(6_000)
        app.waitRunning { shows(hasText("Disconnect Trakt")) && !shows(isDialog()) }
    }

    /** Whether the home's list (scrolled through as far as needed) holds a node matching [matcher]. */
    private fun onHome(matcher: SemanticsMatcher) = runCatching {
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasScrollToIndexAction())
            .performScrollToNode(matcher)
    }.isSuccess

    @Test
    fun connectTraktInSettingsThenHomeShowsItsShelvesUntilHiddenOrDisconnected() {
        connectTrakt()
        open("Home")
        val movies = "Trakt · Recommended Movies for You"
        val shows = "Trakt · Recommended TV Shows for You"
        // Recommendations, and on a show's poster its new episodes; the account's lists in the library.
        app.waitRunning { onHome(hasText(movies)) && onHome(hasText(shows)) }
        // A show's poster carries its new-episode count in its content description.
        assertTrue(onHome(hasText("Night Train to Oslo")) && onHome(hasContentDescription("2 new episodes")))
        open("Library")
        // These titles come from the account's lists, so they show in Library only while it is
        // connected.
        for (title in listOf("Harbor Patrol", "Stardust Protocol", "Office Hours", "Harbor Lights")) waitFor(title)
        // Hidden in Settings › My profile › Home sections, the movies shelf leaves the home; disconnected, all go.
        myProfile()
        app.onNodeWithText("Home sections").performScrollTo().performClick()
        app.onNodeWithText(movies).performClick()
        app.onNodeWithText("Done").performClick()
        open("Home")
        // Only the chosen shelf is hidden: the shows shelf must remain while the movies shelf
        // leaves.
        app.waitRunning { onHome(hasText(shows)) && !onHome(hasText(movies)) }
        // Sync now shows the account's sync state; it is offered only while an account is connected.
        myProfile()
        app.onNodeWithText("Sync library and watch history").performScrollTo().performClick()
        waitFor("Library and watch history synced")
        app.onNodeWithText("Disconnect Trakt").performScrollTo().performClick()
        // Once disconnected, the sync entry stays on the page but is disabled.
        app.onNodeWithText("Sync library and watch history").assertIsNotEnabled()
        open("Home")
        // Trending TV still showing proves the home has loaded, so the shows shelf's absence is
        // not just an empty page.
        app.waitRunning { onHome(hasText("Trending TV")) && !onHome(hasText(shows)) }
    }

    @Test
    fun libraryButtonOffersTheAccountsListsAndAddsToAndRemovesFromTheWatchlist() {
        connectTrakt()
        open("Home")
        // The poster is matched by text or description, since its artwork may not have loaded yet.
        val poster = hasClickAction() and (hasText("The Last Signal") or hasContentDescription("The Last Signal"))
        app.waitRunning { onHome(poster) }
        // The title may show in several shelves, so the first poster is opened.
        app.onAllNodes(poster).onFirst().performClick()
        // The dialog offers the app's favourites and the account's lists; a change is sent, and the membership the
        // button shows is the account's library as read back from the provider afterwards.
        fun choose(label: String, list: String) {
            waitFor(label)
            app.onNodeWithText(label).performClick()
            // The exact list fixes both wording and order: the app's own section comes first, then
            // the account's lists. Favorites appears twice, once in each section.
            assertEquals(listOf("Add to library", "Phantom Movies", "Favorites", "Trakt", "Watchlist", "Favorites", "Close"), texts(hasAnyAncestor(isDialog())))
            app.onNodeWithText(list).performClick()
            // The progress message leaves once the change has been sent and the library read back.
            app.waitRunning { !shows(hasText("Updating connected account…")) }
            app.onNodeWithText("Close").performClick()
        }
        choose("Add to library", "Watchlist")
        // The first choice adds the title to the watchlist, so the button then reads In library.
        // Choosing the watchlist again removes it, and the button returns to Add to library.
        choose("In library", "Watchlist")
        waitFor("Add to library")
    }
}
