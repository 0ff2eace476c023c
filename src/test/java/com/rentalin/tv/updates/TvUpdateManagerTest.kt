/*
 * Checks TvUpdateManager against the release listings that GithubHost serves once StandIns has
 * started. It covers finding a newer release, honouring a skipped version, failing on bad
 * listings, and carrying a download from DownloadManager through its progress to the install
 * intent. serve writes a releases.json into a temporary folder and points the GithubHost.FOLDER
 * system property at it. restoreReleases clears that property after each test, so the next test
 * gets the default listing again.
 */
package com.rentalin.tv.updates

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import com.rentalin.tv.stubs.GithubHost
import com.rentalin.tv.stubs.StandIns
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvUpdateManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun start() = StandIns.start()

    @After
    fun restoreReleases() {
        System.clearProperty(GithubHost.FOLDER)
    }

    /** Makes the stand-in serve only these releases (tag, published_at) instead of stubs/data's. */
    private fun serve(vararg releases: Pair<String, String>) {
        val folder = Files.createTempDirectory("releases").toFile()
        // Each release has a null body and no assets; only its tag and publication time vary.
        val list = releases.joinToString(",") { (tag, date) -> """{"tag_name":"$tag","published_at":"$date","body":null,"assets":[]}""" }
        // The listing is a JSON object keyed by repository, each key holding an array of releases.
        File(folder, "releases.json").writeText("""{"example-org/example-app":[$list]}""")
        System.setProperty(GithubHost.FOLDER, folder.path)
    }

    @Test
    fun newerReleaseIsDownloadedAndHandedToTheInstaller() {
        // The false argument leaves skipped versions out, as the skip test shows; this test skips
        // nothing, so an update is expected.
        val update = TvUpdateManager.checkForUpdate(context, false)!!
        assertEquals(70, update.versionCode)
        assertEquals("1.4.7", update.versionName)
        assertTrue(update.apkUrl.endsWith("/phantom-tv-1.4.7.apk"))

        val id = TvUpdateManager.startUpdateDownload(context, update)
        val downloads = context.getSystemService(DownloadManager::class.java)!!
        // The inner shadowOf gives the recorded DownloadManager.Request; the outer one exposes its
        // URI and MIME type and lets the test set size, progress and status.
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals(update.apkUrl, request.uri.toString())
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        // Robolectric's DownloadManager records the request but downloads nothing: the test does the system's part,
        // fetching the file from the stand-in and reporting how far it got.
        val apk = URL(request.uri.toString()).readBytes()
        request.totalSize = apk.size.toLong()
        // Half of totalSize, so the progress the manager reads back is expected to be 50 percent
        // and not complete.
        request.bytesSoFar = apk.size / 2L
        request.status = DownloadManager.STATUS_RUNNING
        val half = TvUpdateManager.getDownloadProgress(context, id)
        assertEquals(50, half.percent)
        assertFalse(half.isComplete())
        request.bytesSoFar = apk.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        assertTrue(TvUpdateManager.getDownloadProgress(context, id).isComplete())

        // Not yet allowed to install packages: the installer asks for that permission itself.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        TvUpdateManager.finishDownloadedUpdate(context, id)
        val install = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The install intent points at the URI DownloadManager gives for the finished download,
        // not at the remote APK address.
        assertEquals(downloads.getUriForDownloadedFile(id), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The flags must be exactly these two. Starting an activity from the Application context
        // needs FLAG_ACTIVITY_NEW_TASK, and the read grant lets the installer open the content
        // URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, install.flags)
    }

    @Test
    fun onlyANewerReleaseIsOfferedAndASkippedOneOnlyWhenAsked() {
        TvUpdateManager.skipVersion(context, 70)
        // With version 70 skipped, the ordinary check offers nothing, while the check that
        // includes skipped versions still returns it.
        assertNull(TvUpdateManager.checkForUpdate(context, false))
        assertEquals(70, TvUpdateManager.checkForUpdate(context, true)?.versionCode)

        serve("v1.4.5+68" to "2025-01-11T09:00:00Z", "v1.4.6+69" to "2025-02-01T09:00:00Z")
        // With only these two releases served, even the check that includes skipped versions
        // returns null.
        assertNull(TvUpdateManager.checkForUpdate(context, true))
    }

    @Test
    fun aFailingManifestThrows() {
        serve()
        // An empty release list makes the check throw an IOException whose message is exactly HTTP
        // 404.
        assertEquals("HTTP 404", assertThrows(IOException::class.java) { TvUpdateManager.checkForUpdate(context, true) }.message)
        // A lone release whose tag lacks the plus-number part the other tags carry, and which has
        // no assets, also makes the check throw.
        serve("v1.4.8" to "2025-04-01T09:00:00Z")
        assertThrows(IOException::class.java) { TvUpdateManager.checkForUpdate(context, true) }
    }
}
