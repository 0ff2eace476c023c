/*
 * Drives the whole app through MainActivity to open, close and resume the player on a source from
 * an installed add-on, and checks when the intro-skip button appears. The helpers wait for nodes,
 * pick a source in the title page's list, and advance Robolectric's clock until the player reports
 * playing. Closing goes through the D-pad and Back keys the activity forwards. Results are read
 * from the activity's RentaLinTvViewModel and from LocalLibraryStore.
 */
package com.rentalin.tv.player

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.google.firebase.auth.FirebaseAuth
import com.rentalin.tv.MainActivity
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.TvAccountRepository
import com.rentalin.tv.reporting.Reports
import com.rentalin.tv.ui.RentaLinTvViewModel
import com.rentalin.tv.ui.installAddon
import com.rentalin.tv.ui.newAppProcess
import com.rentalin.tv.ui.waitRunning
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player as the running app opens and closes it, with a direct source from the stand-in media host's add-on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerAppTest {
    /**
     * Order 0 sets up the process before the compose rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0)
    val standIns = newAppProcess()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up from the activity each time, so it returns the instance that screen uses.
     */
    private val viewModel get() = ViewModelProvider(app.activity)[RentaLinTvViewModel::class.java]

    /**
     * Signing out after each test keeps an account created in one test from leaking into the next.
     */
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    private fun click(text: String) {
        val button = hasText(text) and hasClickAction()
        // Waits until a node with this text and a click action exists, then clicks the first one
        // when several match.
        app.waitRunning { app.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(button)[0].performClick()
    }

    /** Runs the main looper while Robolectric's clock moves on in small steps: the player's threads follow that clock. */
    private fun playUntil(done: () -> Boolean) = app.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); done() }

    /**
     * Searches the view tree depth first from the window's decor view and returns the first
     * PhantomStreamPlayerView, or null once the player is gone.
     */
    private fun player(view: View = app.activity.window.decorView): PhantomStreamPlayerView? = view as? PhantomStreamPlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { player(group.getChildAt(it)) } }

    /** Chooses the add-on's source of The Last Signal on its title page; returns the player and where it started playing. */
    private fun playSource(): Pair<PhantomStreamPlayerView, Long> {
        click("View sources")
        return chooseSource("Example Tones · Tone 8 kHz")
    }

    private fun chooseSource(source: String): Pair<PhantomStreamPlayerView, Long> {
        // The title page's list (one column): the add-on's sources follow the built-in ones once they have arrived.
        val list = app.onNode(hasScrollToNodeAction() and SemanticsMatcher("one column") { it.config.getOrNull(SemanticsProperties.CollectionInfo)?.columnCount == 1 })
        // performScrollToNode throws while the source is absent, so the call is retried until the
        // add-on's sources have loaded.
        app.waitRunning { runCatching { list.performScrollToNode(hasText(source)) }.isSuccess }
        click(source)
        // The view can exist before its player, so the wait is for the player itself.
        playUntil { player()?.player != null }
        val view = player()!!
        val player = view.player!!
        // Read before the clock moves on: the player has not rendered anything yet.
        val startedAt = player.currentPosition
        var playing = false
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Latched: once playing is true it stays true, even if playback stops again before
                // the loop checks.
                playing = playing || isPlaying
            }
        })
        playUntil { playing }
        return view to startedAt
    }

    /** Past the start-up prompts, installs the media host's add-on. */
    private fun installMediaAddon() {
        click("On next launch")
        // The notice shows only while Reports says it is needed, so an unconditional click could
        // wait for a button that never appears.
        if (Reports.get(app.activity).noticeNeeded()) click("Got it")
        app.installAddon("https://media.example/manifest.json")
    }

    /** Opens The Last Signal and plays its source. */
    private fun openAndPlay(): PhantomStreamPlayerView {
        installMediaAddon()
        click("The Last Signal")
        return playSource().first
    }

    /**
     * A full key press is a down event followed by an up event, both sent to the activity.
     */
    private fun press(key: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { app.activity.dispatchKeyEvent(KeyEvent(it, key)) }

    /**
     * Pauses at the position. D-pad up brings up the controls (MainActivity hands it to the player), Back hides
     * them, and Back again closes the player.
     */
    private fun closeAt(view: PhantomStreamPlayerView, position: Long) {
        val controls = view.findViewWithTag<PlayerView>("player")
        val player = view.player!!
        // Pausing first keeps the position at the seek target while the clock advances.
        player.run { pause(); seekTo(position) }
        press(KeyEvent.KEYCODE_DPAD_UP)
        // Waits for both the visible controls and the seek to reach the ready state.
        playUntil { controls.isControllerFullyVisible && player.playbackState == Player.STATE_READY }
        press(KeyEvent.KEYCODE_BACK)
        // The first Back only hides the controls; the view is still attached.
        assertFalse(controls.isControllerFullyVisible)
        assertTrue(view.isAttachedToWindow)
        press(KeyEvent.KEYCODE_BACK)
        // The second Back removes the player view from the tree.
        app.waitUntil(10_000) { player() == null }
    }

    @Test
    fun backClosesThePlayerToTheTitlePage() {
        val view = openAndPlay()
        assertEquals("The Last Signal", viewModel.state.value.playbackDetails?.title)
        closeAt(view, 0)
        // The view was released and the title page is back.
        assertNull(view.player)
        // Closing also empties the playback sources, and clicking View sources below succeeds only
        // if the title page is back.
        assertEquals(emptyList<Any>(), viewModel.state.value.playbackSources)
        click("View sources")
    }

    @Test
    fun progressIsSavedAndPlaybackResumesThere() {
        // Progress is saved for a signed-in account, so one is created first.
        runBlocking { TvAccountRepository().createAccount("Ana", "viewer${System.nanoTime()}@example.com", "secret1") }
        closeAt(openAndPlay(), 12_000)
        val saved = LocalLibraryStore(viewModel.getApplication()).progressFor(viewModel.state.value.details!!)!!
        // The 30,000 ms duration is that of the played source.
        assertEquals(listOf(12_000L, 30_000L), listOf(saved.positionMs, saved.durationMs))
        // Choosing the same source again starts at the saved 12,000 ms.
        assertEquals(12_000L, playSource().second)
    }

    @Test
    fun skipIntroShowsInsideTheIntroOfATmdbSeriesEpisode() {
        // A TMDB series, with no add-on meta: IntroDB knows its first episode's intro by the IMDb id (45 s to 110 s).
        installMediaAddon()
        app.onNodeWithContentDescription("Search").performClick()
        app.onNode(hasSetTextAction()).performTextInput("quiet")
        click("The Quiet Coast")
        click("Low Tide")
        val player = chooseSource("Example Tones · Tone 2 min").first.player!!
        val skip = player()!!.findViewWithTag<View>("skip_intro")
        // The button is hidden at the start of the episode, before the intro.
        assertFalse(skip.isShown)
        // Paused inside the intro: the button shows once IntroDB has answered.
        player.pause()
        // 50,000 ms lies within the intro's 45 s to 110 s.
        player.seekTo(50_000)
        playUntil { skip.isShown }
    }
}
