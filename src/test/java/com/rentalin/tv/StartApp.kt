package com.rentalin.tv

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import com.rentalin.tv.stubs.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): MainActivity under Robolectric with the stand-ins running. It waits for the first
 * screen, saves a screenshot to target/start-screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    @get:Rule(order = 0)
    val standIns = TestRule { base, _ -> StandIns.start(); base }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Polls until a node with the text "Trending Movies" exists, and fails the test after 30
        // seconds.
        app.waitUntil(30_000) { app.onAllNodes(hasText("Trending Movies")).fetchSemanticsNodes().isNotEmpty() }
        app.waitForIdle()
        // Resolved against the parent of StandIns.DIR, so the file lands under target/ beside that
        // directory, whatever the working directory is.
        val screen = File(StandIns.DIR.parentFile, "target/start-screen.png")
        screen.outputStream().use {
            app.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: $screen")
        // The unmerged tree lists each text on its own instead of merged into a clickable parent.
        // One node can hold several texts, hence the flatMap.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
    }
}
