/*
 * Checks, by driving MainActivity through Compose, the update prompt shown at start, the About
 * page's manual update check and the problem-report form. The standIns rule (order 0) wraps the
 * Compose rule (order 1), so its setup runs before the activity launches and its finally block
 * after it closes. Screens are read through the semantics tree and waited on with waitRunning or
 * waitUntil. The download test does the DownloadManager's part itself. checkByHand writes a
 * releases file into a temporary folder and points the GithubHost.FOLDER property at it before
 * pressing the check button.
 */
package com.rentalin.tv.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rentalin.tv.MainActivity
import com.rentalin.tv.reporting.Reports
import com.rentalin.tv.stubs.GithubHost
import com.rentalin.tv.stubs.StandIns
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issues 6 and 9 from the app's own screens: the update prompt at start, Settings › About's update check and Report a problem, the reporting notice. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AboutScreenTest {
    /**
     * The test's Application, used for the package manager, the DownloadManager shadow and the
     * activities it starts.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0)
    val standIns = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                StandIns.start()
                // Each test is a fresh app process: the view model gets this test's app (the factory keeps the first app
                // it met), and Reports.get(app) is this app's own (the process one was made by an earlier test's app,
                // before the stand-ins' TLS) until the process one is put back after.
                forgetViewModelFactory()
                // instance is static, read and written with a null receiver. It is saved and
                // cleared before the test and put back in finally, so a failing test still
                // restores it. The folder property is cleared too, so no later test reads this
                // test's releases.
                val instance = Reports::class.java.getDeclaredField("instance").apply { isAccessible = true }
                val process = instance.get(null)
                instance.set(null, null)
                try { base.evaluate() } finally { instance.set(null, process); System.clearProperty(GithubHost.FOLDER) }
            }
        }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Returns a Boolean instead of asserting, so it can serve as a wait condition.
     */
    private fun shows(text: String) = app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = app.waitRunning { shows(text) }

    /** Closes the app and starts it again: a new launch with what the first one stored. */
    private fun relaunch(check: () -> Unit) {
        // Closes the rule's activity and launches a fresh one, which reads what the first stored.
        // use closes it after check.
        app.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { check() }
    }

    /** To Settings › About, past the update prompt and the reporting notice of the start when asked. */
    private fun openAbout(pastStart: Boolean = true) {
        // The update prompt is dismissed before the reporting notice, in the order they show.
        // Tests that skipped the version pass false because no prompt appears then.
        if (pastStart) {
            waitFor("On next launch")
            app.onNodeWithText("On next launch").performClick()
            app.onNodeWithText("Got it").performClick()
        }
        app.onNodeWithContentDescription("Settings").performClick()
        app.onNodeWithText("About").performClick()
    }

    /** Makes the stand-in's latest release these tags (none: no release, the manifest is not found), then checks by hand. */
    private fun checkByHand(vararg tags: String) {
        val folder = Files.createTempDirectory("releases").toFile()
        // Each tag becomes one release with no body and no assets. With no tags the list is empty.
        val list = tags.joinToString(",") { """{"tag_name":"$it","published_at":"2025-02-01T09:00:00Z","body":null,"assets":[]}""" }
        // The file maps a single repository key to that release list.
        File(folder, "releases.json").writeText("""{"example-org/example-app":[$list]}""")
        System.setProperty(GithubHost.FOLDER, folder.path)
        app.onNodeWithText("Check for updates").performClick()
    }

    @Test
    fun updateNowDownloadsWithProgressAndOpensTheInstaller() {
        waitFor("Update available · 1.4.7")
        // Not yet allowed to install packages: one Update now still ends at the installer, which asks for that itself.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        app.onNodeWithText("Update now").performClick()
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        // Exactly one download request must be queued.
        app.waitUntil(30_000) { downloads.requestCount == 1 }
        // Robolectric's DownloadManager downloads nothing: the test does the system's part, fetching the APK from the
        // stand-in and reporting how far it got.
        val request = shadowOf(downloads.getRequest(0))
        // The bytes are fetched from the request's own URI so the reported sizes are real.
        val apk = URL(request.uri.toString()).readBytes()
        request.totalSize = apk.size.toLong()
        // Half the bytes reported as running must show as 50 %.
        request.bytesSoFar = apk.size / 2L
        request.status = DownloadManager.STATUS_RUNNING
        // The prompt asks again every 600 ms of the main looper's clock.
        fun polled(text: String) = app.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); shows(text) }
        polled("Downloading… 50%")
        request.bytesSoFar = apk.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        polled("Download complete. Opening installer...")
        var install: Intent? = null
        // nextStartedActivity consumes started activities one by one until one is ACTION_VIEW.
        app.waitUntil(30_000) { install = shadowOf(context).nextStartedActivity; install?.action == Intent.ACTION_VIEW }
        // The intent must carry the package-archive MIME type for the installer to open it.
        assertEquals("application/vnd.android.package-archive", install!!.type)
    }

    @Test
    fun onNextLaunchOffersTheUpdateAgainAtTheNextStart() {
        waitFor("On next launch")
        app.onNodeWithText("On next launch").performClick()
        // Choosing this hides the prompt for the current launch only; the relaunch below must show
        // it again.
        app.onNodeWithText("Update available · 1.4.7").assertDoesNotExist()
        relaunch { waitFor("Update available · 1.4.7") }
    }

    @Test
    fun aSkippedVersionIsNotOfferedAtLaunchButIsWhenCheckingByHand() {
        waitFor("Skip this version")
        app.onNodeWithText("Skip this version").performClick()
        relaunch {
            openAbout(pastStart = false)
            // "Checking…" until the launch check has ended.
            waitFor("Check for updates")
            app.onNodeWithText("Update now").assertDoesNotExist()
            app.onNodeWithText("Check for updates").performClick()
            waitFor("Update available · 1.4.7")
        }
    }

    @Test
    fun checkingByHandWhenTheNewestIsThisVersionSaysUpToDate() {
        openAbout()
        // The only release has the installed version's tag, so the result must be "up to date"
        // with no Update now button.
        checkByHand("v1.4.6+69")
        waitFor("Phantom Movies is up to date.")
        app.onNodeWithText("Update now").assertDoesNotExist()
    }

    @Test
    fun aFailingManifestShowsUpdateCheckFailed() {
        openAbout()
        // With no tags no release is found, and the failure must show the 404.
        checkByHand()
        waitFor("Update check failed: HTTP 404")
    }

    @Test
    fun reportingNoticeShowsAtFirstStartAndNotAfterGotIt() {
        waitFor("Got it")
        // substring = true because the notice holds more text than this sentence.
        app.onNodeWithText("Reports work without an account.", substring = true).assertExists()
        app.onNodeWithText("Got it").performClick()
        app.onNodeWithText("Got it").assertDoesNotExist()
        relaunch {
            // Waiting for the home shelf confirms the new launch has drawn before the notice is
            // checked as absent.
            waitFor("Trending Movies")
            app.onNodeWithText("Got it").assertDoesNotExist()
        }
    }

    @Test
    fun reportAProblemFromAboutReachesTheReportsServer() {
        openAbout()
        app.onNodeWithText("Category: Playback").performScrollTo().performClick()
        app.onNodeWithText("Interface").performClick()
        // nanoTime makes the description unique, so received() finds this test's report among any
        // others the server holds.
        val description = "Subtitles drift after a seek (${System.nanoTime()})"
        app.onNodeWithText("Describe the problem").performScrollTo().performTextInput(description)
        app.onNodeWithText("Send report").performScrollTo().performClick()
        waitFor("Report saved and will be sent automatically.")
        // Fetches the server's received list and returns the first report whose description
        // matches, or null.
        fun received() = OkHttpClient().newCall(Request.Builder().url("https://reports.example/api/reports/received").build()).execute()
            .use { JSONObject(it.body!!.string()).getJSONArray("reports") }
            .let { list -> (0 until list.length()).map { list.getJSONObject(it).getJSONObject("report") } }
            .firstOrNull { it.optString("description") == description }
        app.waitUntil(30_000) { received() != null }
        // Choosing the Interface category must be sent as kind "bug" and category "interface".
        assertEquals("bug" to "interface", received()!!.let { it.getString("kind") to it.getString("category") })
    }
}
