/*
 * Drives MainActivity through its Compose screens under Robolectric on a landscape TV-sized
 * screen. It checks the home rows, the navigation rail, search, a title's details and seasons,
 * library favourites, add-on catalogues and e-mail sign-in. Rule order matters: newAppProcess
 * (order 0) starts StandIns and clears the cached view-model factory before the activity rule
 * (order 1) launches MainActivity. Every test first clears the start-up prompts through home().
 * The helpers wait with waitRunning so that work posted back to the main looper runs, and click
 * matches text or content description because a poster shows either.
 */
package com.rentalin.tv.ui

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.rentalin.tv.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The pages of the running app, driven as a viewer would, against the stand-in catalogue (stubs/data/tmdb.json). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppPagesTest {
    @get:Rule(order = 0)
    val standIns = newAppProcess()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * emailSignInFromMyProfile ends with a user signed in, and signing out here keeps that user
     * from reaching later tests through the FirebaseAuth singleton.
     */
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /**
     * With substring set, any text containing the string matches, for lines whose rest varies. The
     * wait fails the test with a timeout after waitRunning's 30-second default.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        app.waitRunning { app.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Looks once without waiting, so it proves absence only after a waitFor has let the screen
     * settle.
     */
    private fun gone(text: String) = app.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    // A poster card shows its artwork (described by the title) or, until it loads, the title itself.
    private fun click(text: String) = app.onNode((hasText(text) or hasContentDescription(text)) and hasClickAction()).performClick()

    /** Home with its rows, once the update prompt and the reporting notice that show at start are put away. */
    private fun home() {
        waitFor("Trending Movies")
        // A click needs the node to exist already, so the prompt's button is awaited before it is
        // pressed.
        waitFor("On next launch")
        click("On next launch")
        // The notice shows once per test run (it stays acknowledged afterwards).
        if (!gone("Got it")) click("Got it")
    }

    /**
     * Rail entries are found by content description, and the click fails if no node, or more than
     * one, carries it.
     */
    private fun rail(page: String) = app.onNodeWithContentDescription(page).performClick()

    private fun search(query: String) {
        home()
        rail("Search")
        // hasSetTextAction picks the page's editable field, so the search page must hold exactly
        // one when this runs.
        app.onNode(hasSetTextAction()).performTextInput(query)
    }

    @Test
    fun homeShowsTheCatalogueRows() {
        home()
        waitFor("Popular Movies")
        // The hero shows the most trending title; the rows hold poster cards.
        app.onNodeWithText("A radio astronomer hears a reply.").assertExists()
        app.onNode(hasText("Night Train to Oslo") and hasClickAction()).assertExists()
    }

    @Test
    fun railOpensEveryPage() {
        home()
        rail("Search")
        waitFor("Type a title to search the catalogue and your add-ons.")
        rail("Discover")
        waitFor("Reset filters")
        rail("Library")
        waitFor("Continue watching")
        rail("Addons")
        waitFor("Official")
        rail("Settings")
        waitFor("My profile")
        rail("Home")
        waitFor("Trending Movies")
    }

    @Test
    fun searchShowsMatchingTitles() {
        search("harbor")
        // All three titles containing the query, in any case and position, must appear. The title
        // without it is checked only after they show, so the list has settled.
        listOf("Harbor Lights", "Cold Harbor", "Harbor Patrol").forEach(::waitFor)
        check(gone("The Last Signal"))
    }

    @Test
    fun openedTitleShowsDetailsAndSeasons() {
        search("starfall")
        waitFor("Starfall")
        click("Starfall")
        waitFor("A colony ship wakes up early.")
        waitFor("Cold Sleep")
        // Switching to Season 2 replaces the episode list: one of its episodes appears and the
        // first-shown episode leaves.
        click("Season 2")
        waitFor("Settlers")
        check(gone("Cold Sleep"))
    }

    @Test
    fun favouriteShowsUnderLibrary() {
        search("signal")
        waitFor("The Last Signal")
        click("The Last Signal")
        waitFor("Add to library")
        click("Add to library")
        waitFor("In library")
        // OnBackPressedDispatcher is a main-thread API, so the back press is sent on the UI thread
        // to leave the title page.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        rail("Library")
        waitFor("The Last Signal")
        check(gone("Your library, on every screen"))
    }

    @Test
    fun discoverBrowsesAnAddonCatalog() {
        home()
        // The add-on is installed before Discover opens, so its catalogue is among the selector's
        // choices.
        app.installAddon("https://addon.example/films/manifest.json")
        rail("Discover")
        waitFor("Reset filters")
        // The selector focuses its list one frame after it opens: let the dialog be laid out first, as a device does.
        app.mainClock.autoAdvance = false
        click("Popular")
        app.mainClock.advanceTimeByFrame()
        // Running the main looper between the two frames lets what the first frame posted run
        // before the next one, which an automatically advancing clock would rush past.
        shadowOf(Looper.getMainLooper()).idle()
        app.mainClock.advanceTimeByFrame()
        app.mainClock.autoAdvance = true
        waitFor("Example Films · Popular films · Movies")
        click("Example Films · Popular films · Movies")
        // Every add-on title has id 0: both movies of the catalog's first page show side by side.
        listOf("Paper Kites", "Laugh Track").forEach { title ->
            app.waitRunning { app.onAllNodes(hasText(title) or hasContentDescription(title)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun emailSignInFromMyProfile() {
        // The time in nanoseconds makes each run's address new, so creating the account does not
        // clash with one made earlier in the process.
        val email = "pages${System.nanoTime()}@example.com"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        // Creating an account also signs it in, so the test signs out to start from the sign-in
        // button.
        FirebaseAuth.getInstance().signOut()
        home()
        rail("Settings")
        click("My profile")
        click("Sign in to Phantom")
        app.onNode(hasText("E-mail") and hasSetTextAction()).performTextInput(email)
        val password = app.onNode(hasText("Password") and hasSetTextAction())
        // The dialog scrolls: the message pushes the button down.
        val signIn = app.onNode(hasText("Sign in") and hasClickAction())
        // A wrong password first shows the error and proves the dialog stays open for a second
        // try. performTextReplacement then swaps the field's content instead of appending to it.
        password.performTextInput("wrong-1")
        signIn.performScrollTo().performClick()
        waitFor("The password is invalid.")
        password.performTextReplacement("secret1")
        signIn.performScrollTo().performClick()
        waitFor("Signed in as", substring = true)
    }
}
