/*
 * Tests the tracking-account layer end to end under Robolectric: connecting Trakt and SIMKL by
 * code, syncing history, lists and progress, editing lists, home shelves, new-episode counts,
 * sharing credentials through Firebase, renewing tokens, paging and unmatched titles. start()
 * resets per-process state before each test. Most tests then go through connect(), which calls
 * TrackingAccounts.begin, poll and connect in that order, with an approval in between. Results are
 * read from the SharedPreferences given by TrackingAccounts.prefs. A wait usually removes a
 * "<service>_success_at" key and polls until a sync writes it again, with await() idling the main
 * looper between checks so callbacks posted there run.
 */
package com.rentalin.tv.torrent

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.rentalin.tv.data.EpisodeUi
import com.rentalin.tv.data.LocalLibraryStore
import com.rentalin.tv.data.MediaDetailsUi
import com.rentalin.tv.data.MediaType
import com.rentalin.tv.data.TrackingBridge
import com.rentalin.tv.stubs.StandIns
import java.time.Duration
import java.util.UUID
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * A getter, not a stored value, so each read asks Robolectric for the current test's
     * application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences get() = TrackingAccounts.prefs(context)

    @Before
    fun start() {
        // StandIns.start() comes first so later steps find it running. The sign-out leaves no
        // Firebase user from an earlier test, so only the cloud tests, which create one, run
        // signed in.
        StandIns.start()
        TestAndroidKeyStore.install()
        FirebaseAuth.getInstance().signOut()
        // Each test is a fresh app process: TrackingConnections and TrackingAutoSync start once per process with that
        // process's app.
        TrackingConnections::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        // Both flags are static, read with a null receiver. If either stayed true, the next start
        // call would be skipped and would keep an earlier test's app.
        TrackingAutoSync::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** Waits (up to 20 s) for background work, running what it posts to the main thread. */
    private fun await(what: String, done: () -> Boolean) {
        // 400 rounds of 50 ms give the 20-second limit. The check runs after each idle, so work
        // that ends by posting to the main thread counts as done in the same round.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("Timed out waiting for $what")
    }

    /** What a person does on the activation page: enters the code while signed in as [user]. */
    private fun approve(code: String, user: String) {
        val form = FormBody.Builder().add("user_code", code).add("username", user).build()
        // The call is synchronous and must answer 200, so the code is approved before the caller
        // polls again.
        OkHttpClient().newCall(Request.Builder().url("https://tracking-api.example/activate").post(form).build()).execute()
            .use { assertEquals(200, it.code) }
    }

    /** Connects [service] by device code / PIN as [user] and (unless told not to) waits for the first sync. */
    private fun connect(service: String, user: String, wait: Boolean = true): JSONObject {
        val code = TrackingAccounts.begin(service)
        // Before approval the poll must report nothing yet (null). After approve() the same poll
        // must return a token, and !! fails the test otherwise.
        assertNull(TrackingAccounts.poll(service, code))
        approve(code.getString("user_code"), user)
        val token = TrackingAccounts.poll(service, code)!!
        TrackingAccounts.connect(context, service, token)
        // With wait = false the caller can act while the first sync is still running.
        if (wait) await("$service sync") { prefs.contains("${service}_success_at") }
        // Returns the stored token so a test can later compare its access_token with what another
        // device or a renewal holds.
        return TrackingAccounts.token(prefs, service)
    }

    private fun syncNow(service: String) {
        // Removing the key first makes the wait see a sync that finishes after this call, not one
        // that finished earlier.
        prefs.edit().remove("${service}_success_at").commit()
        TrackingAccounts.syncNow(context)
        await("$service sync") { prefs.contains("${service}_success_at") }
    }

    /**
     * Returns null when the change succeeded and the callback's message otherwise. The callback
     * sets both locals, and await polls finished.
     */
    private fun change(service: String, type: String, id: String, list: String, status: String): String? {
        var finished = false
        var error: String? = null
        TrackingAccounts.change(context, service, type, id, list, status) { error = it; finished = true }
        await("list change") { finished }
        return error
    }

    /**
     * Uses the title for both name fields and MediaType.Movie; the other arguments are fixed.
     */
    private fun movie(id: Int, title: String) = MediaDetailsUi(id, title, title, "", null, null, "2021", 0.0, 95, emptyList(), MediaType.Movie)

    /**
     * Every child is cast to TextView, so any other kind of child throws ClassCastException.
     */
    private fun texts(view: ViewGroup) = (0 until view.childCount).map { (view.getChildAt(it) as TextView).text.toString() }

    private fun click(view: ViewGroup, label: String) =
        (0 until view.childCount).map { view.getChildAt(it) }.first { (it as TextView).text.toString() == label }.performClick()

    @Test
    fun connectByDeviceCodeOrPinOnTheAccountsScreenAndDisconnect() {
        // A bare Activity holding only a TrackingView. Each service is connected through its
        // buttons in turn, and both stay connected.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TrackingView(activity)
        activity.setContentView(view)
        for ((service, user) in listOf("trakt" to "avery", "simkl" to "sam")) {
            val name = if (service == "trakt") "Trakt" else "SIMKL"
            click(view, "Connect $name")
            await("the code") { texts(view)[0].startsWith("Visit ") }
            // The activation link and the code show; polling ends connected once the code is approved.
            val shown = Regex("Visit (\\S+)\\n\\nEnter code: (\\S+)").find(texts(view)[0])!!.groupValues
            assertEquals("https://tracking-api.example/activate", shown[1])
            assertTrue(texts(view).containsAll(listOf("Open sign-in page", "Copy activation code")))
            approve(shown[2], user)
            await("$name connected") { "$name · Connected" in texts(view) }
            assertTrue(TrackingAccounts.connected(activity, service))
            // The screen may leave the window and come back (Compose's AndroidView does so) and still sign in.
            (view.parent as ViewGroup).removeView(view)
            activity.setContentView(view)
        }
        // Only Trakt is disconnected, and the last assertion checks that SIMKL's row still shows
        // Connected.
        click(view, "Disconnect Trakt")
        assertFalse(TrackingAccounts.connected(activity, "trakt"))
        assertTrue("Trakt · Not connected" in texts(view) && "SIMKL · Connected" in texts(view))
    }

    @Test
    fun syncPushesWatchedTitlesAndPullsWatchedStateListsAndProgress() {
        // Watched before the account was connected: "Sync now" pushes it, also when pressed while the sync that
        // follows connecting still runs.
        LocalLibraryStore(context).saveProgress(movie(1005, "Laugh Track"), null, 5_500_000, 5_700_000)
        // Not waiting lets syncNow below be pressed while the first sync may still run; the push
        // must still happen.
        connect("trakt", "avery", wait = false)
        TrackingAccounts.syncNow(context)
        // Sent titles are recorded in trakt_sent as "type:id" entries.
        await("the push") { "movie:1005" in prefs.getStringSet("trakt_sent", emptySet())!! }
        // watched() answers for the tt-prefixed id used by the pulled history and for a show's
        // season 1, episode 2.
        assertTrue(TrackingAccounts.watched(context, "movie", "tt1000006", 0, 0))
        assertTrue(TrackingAccounts.watched(context, "tv", "2003", 1, 2))
        assertEquals(listOf("Harbor Patrol", "Stardust Protocol"), TrackingBridge.rows(context, "watchlist").map { it.title })
        assertEquals(listOf("Office Hours", "Harbor Lights"), TrackingBridge.rows(context, "favorites").map { it.title })
        // Paused playback: a percentage of the runtime.
        assertEquals(listOf("tv_2002_s1_e2" to 855_000L, "movie_1009" to 3_360_000L),
            TrackingLibrary.rows(context, "continue").map { it.getString("key") to it.getLong("positionMs") })
        prefs.edit().remove("trakt_success_at").commit()
        TrackingAccounts.syncNow(context)
        // The next sync must pull the pushed movie back, so watched() becomes true for its plain
        // id 1005.
        await("the pushed title pulled back") { prefs.contains("trakt_success_at") && TrackingAccounts.watched(context, "movie", "1005", 0, 0) }

        // While an activity is resumed the accounts sync every minute; not once it is paused.
        TrackingAutoSync.install(context as Application)
        prefs.edit().remove("trakt_success_at").commit()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        await("first tick") { prefs.contains("trakt_success_at") }
        prefs.edit().remove("trakt_success_at").commit()
        // idleFor advances the main looper's clock by a minute, which is what the next tick waits
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        await("a minute later") { prefs.contains("trakt_success_at") }
        activity.pause()
        prefs.edit().remove("trakt_success_at").commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // After the pause and a minute of looper time, the extra half second gives any background
        // sync time to write the key before the absence is asserted.
        Thread.sleep(500)
        assertFalse(prefs.contains("trakt_success_at"))
    }

    @Test
    fun libraryButtonChangesWatchlistFavouritesAndSimklLists() {
        connect("trakt", "avery")
        assertFalse(TrackingLibrary.saved(context, "movie", "1005"))
        // An add must set both the per-service membership and the combined saved() flag, and a
        // remove clears saved().
        assertNull(change("trakt", "movie", "1005", "watchlist", "add"))
        assertTrue(TrackingLibrary.member(context, "trakt", "watchlist", "movie", "1005") && TrackingLibrary.saved(context, "movie", "1005"))
        assertNull(change("trakt", "movie", "1005", "watchlist", "remove"))
        assertFalse(TrackingLibrary.saved(context, "movie", "1005"))
        assertNull(change("trakt", "tv", "2001", "favorites", "add"))
        // The show added by its plain id 2001 is recorded under "tt2000001".
        assertTrue(TrackingLibrary.member(context, "trakt", "favorites", "tv", "tt2000001"))

        connect("simkl", "sam")
        // SIMKL keeps one status per title, read here before and after a change.
        assertEquals("plantowatch", TrackingLibrary.status(context, "simkl", "movie", "1008"))
        assertNull(change("simkl", "movie", "1008", "completed", "completed"))
        assertEquals("completed", TrackingLibrary.status(context, "simkl", "movie", "1008"))
        // A status the title does not accept returns this message instead of null.
        assertEquals("Unsupported status for this title", change("simkl", "movie", "1008", "watching", "watching"))
    }

    @Test
    fun homeShelvesShowRecommendationsAndFollowShowHideAndOrder() {
        connect("trakt", "avery")
        // Recommendations have their own key and may be written after the first sync, so they are
        // waited for separately.
        await("recommendations") { prefs.contains("trakt_recommendations") }
        // Titles related to the account's seeds, leaving out everything it has watched or listed.
        val movies = "Trakt · Recommended Movies for You"
        val shows = "Trakt · Recommended TV Shows for You"
        assertEquals(mapOf(movies to listOf("Night Train to Oslo"), shows to listOf("Starfall", "Night Shift")),
            TrackingShelves.rows(context).mapValues { (_, items) -> items.map { it.getString("title") } })
        // Shelf ids have the form "service:kind:type". One toggle hides the shelf and a second one
        // shows it again.
        TrackingShelves.toggle(context, "trakt:recommendations:movie")
        assertEquals(listOf(shows), TrackingShelves.rows(context).keys.toList())
        TrackingShelves.toggle(context, "trakt:recommendations:movie")
        TrackingShelves.moveUp(context, "trakt:recommendations:tv")
        assertEquals("trakt:recommendations:tv", TrackingShelves.order(context)[0])
        // rows() follows order(), so moving the TV shelf up puts it before the movies shelf.
        assertEquals(listOf(shows, movies), TrackingShelves.rows(context).keys.toList())
    }

    @Test
    fun newEpisodeCountsAndUpNextFollowWhatWasWatched() {
        connect("trakt", "avery")
        // Counts are stored per show under "new_episodes_<tmdbId>".
        await("episode counts") { prefs.contains("new_episodes_2002") && prefs.contains("new_episodes_2003") }
        // The Quiet Coast: episode 1 of 3 watched; Office Hours: all watched.
        assertEquals(2 to 0, NewEpisodes.count(context, "2002") to NewEpisodes.count(context, "2003"))
        // Each up-next item is rendered "tmdbId:season:episode:title" to compare the whole entry
        // at once.
        assertEquals(listOf("2002:1:2:Nets"), NewEpisodes.upNext(context).map { "${it.getString("tmdbId")}:${it.getInt("season")}:${it.getInt("episode")}:${it.getString("episodeTitle")}" })
        // Watching the next episode here lowers the count and moves up next on.
        val show = MediaDetailsUi(2002, "The Quiet Coast", "The Quiet Coast", "", null, null, "2020-01-12", 0.0, null, emptyList(), MediaType.Tv)
        val store = LocalLibraryStore(context)
        // 3,300,000 of 3,420,000 ms is about 96 % of the episode, which must count as watched. The
        // count drops from 2 to 1, and the suggestion moves to S1E3 with no progress.
        store.saveProgress(show, EpisodeUi(200212, 1, 2, "Nets", "", null, 57), 3_300_000, 3_420_000)
        var count = -1
        NewEpisodes.refresh(context, "2002") { count = it }
        await("the new count") { count >= 0 }
        assertEquals(1, count)
        val next = store.continueItems().first { it.id == 2002 }
        assertEquals(Triple(1, 3, 0f), Triple(next.suggestedSeason, next.suggestedEpisode, next.watchProgressPercent))
        // The episode caches are reset (a disconnect bumps their generation) while a count runs: asking again counts afresh.
        var fresh = -1
        // The test holds the lock on NewEpisodes' static pending object while it starts a count,
        // bumps episode_generation and asks again. Any work NewEpisodes guards with that lock
        // therefore waits until all three steps are done.
        synchronized(NewEpisodes::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null)!!) {
            NewEpisodes.refresh(context, "2002") {}
            prefs.edit().putLong("episode_generation", prefs.getLong("episode_generation", 0) + 1).commit()
            NewEpisodes.refresh(context, "2002") { fresh = it }
        }
        await("the count after the reset") { fresh >= 0 }
        // The count asked for after the reset must still come back, with the same value as before.
        assertEquals(1, fresh)
    }

    @Test
    fun credentialsAreSharedThroughTheCloudForASignedInUser() {
        // A random address gives each run its own Firebase user, and creating it signs that user
        // in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer-${UUID.randomUUID()}@example.com", "secret1")
        val token = connect("trakt", "avery")
        // Published means trakt_cloud_pending is gone and trakt_cloud_known is set. recheck() runs
        // inside the wait so every round makes a fresh cloud check.
        await("published") { recheck(); !prefs.contains("trakt_cloud_pending") && prefs.getBoolean("trakt_cloud_known", false) }
        // Another device signed in to the same user, with nothing stored yet, picks the account up.
        prefs.edit().clear().commit()
        await("picked up") { recheck(); TrackingAccounts.connected(context, "trakt") }
        assertEquals(token.getString("access_token"), TrackingAccounts.token(prefs, "trakt").getString("access_token"))
        // Disconnecting deletes it from the cloud; a device still holding it drops it on its next check.
        TrackingAccounts.disconnect(context, "trakt")
        await("deleted") { recheck(); !prefs.contains("trakt_cloud_pending") }
        // Puts the deleted token back locally, as a device that missed the disconnect would still
        // hold it.
        TrackingAccounts.restore(prefs, "trakt", token)
        await("dropped") { recheck(); !TrackingAccounts.connected(context, "trakt") }
    }

    /** The app's next cloud check (each sync makes one, at most once a minute). */
    private fun recheck() {
        // Removing cloud_checked_at lifts the once-a-minute limit, so the refresh below always
        // checks.
        prefs.edit().remove("cloud_checked_at").commit()
        TrackingConnections.refresh(context)
    }

    @Test
    fun tokensAreRenewedFiveMinutesBeforeExpiryAndNotBeforeAMinute() {
        connect("trakt", "avery")
        /** Ages the stored token, syncs, and tells whether the sync renewed it. */
        fun renewedAfter(age: Long, expiresIn: Int = 86_400): Boolean {
            // saved_at is in milliseconds and expires_in in seconds, so age is subtracted from the
            // current time in milliseconds.
            val token = TrackingAccounts.token(prefs, "trakt").put("expires_in", expiresIn).put("saved_at", System.currentTimeMillis() - age)
            TrackingAccounts.restore(prefs, "trakt", token)
            syncNow("trakt")
            // The status must report success whether or not the token was renewed.
            assertEquals("Library and watch history synced", prefs.getString("trakt_status", ""))
            return TrackingAccounts.token(prefs, "trakt").getString("access_token") != token.getString("access_token")
        }
        // Aged 86,090 s of a 86,400 s lifetime leaves 310 s, more than the 300 s margin, so no
        // renewal. At 86,110 s, 290 s remain and it is renewed.
        assertFalse(renewedAfter((86_400L - 300 - 10) * 1000))
        assertTrue(renewedAfter((86_400L - 300 + 10) * 1000))
        // With a 100 s lifetime, 50 s of age leaves 50 s, inside the margin, but the token is
        // under a minute old, so it is kept. At 70 s it is renewed.
        assertFalse(renewedAfter(50_000, expiresIn = 100))
        assertTrue(renewedAfter(70_000, expiresIn = 100))
        // Signed in, with the same (stale) token shared in the cloud: it is renewed too, and the renewed one is
        // shared, so the cloud's stale copy does not come back on the next check.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer-${UUID.randomUUID()}@example.com", "secret1")
        connect("trakt", "avery")
        await("published") { recheck(); !prefs.contains("trakt_cloud_pending") && prefs.getBoolean("trakt_cloud_known", false) }
        assertTrue(renewedAfter((86_400L - 300 + 10) * 1000))
        val renewed = TrackingAccounts.token(prefs, "trakt").getString("access_token")
        await("shared") { recheck(); !prefs.contains("trakt_cloud_pending") }
        // A device that stores nothing must pick up the renewed token, not the stale copy
        // published before.
        prefs.edit().clear().commit()
        await("picked up") { recheck(); TrackingAccounts.connected(context, "trakt") }
        assertEquals(renewed, TrackingAccounts.token(prefs, "trakt").getString("access_token"))
    }

    @Test
    fun listsLongerThanAPageArriveWhole() {
        // The proxy pages lists by three: four watched movies come in two pages, two shows in one.
        connect("trakt", "avery")
        // All four movies must arrive, in this order, although they span two pages.
        assertEquals(listOf("1007", "1006", "1002", "1001"),
            TrackingLibrary.rows(context, "history").filter { it.getString("mediaType") == "movie" }.map { it.getString("tmdbId") })
        assertEquals(listOf("tv_2003_s1_e2", "tv_2003_s1_e1", "tv_2002_s1_e1"),
            TrackingLibrary.rows(context, "history").filter { it.getString("mediaType") == "tv" }.map { it.getString("key") })
    }

    @Test
    fun titlesTheProviderCannotMatchStayQueued() {
        connect("trakt", "avery")
        // 999001 is a title the provider does not match, so its post fails and it stays queued.
        TrackingAccounts.completed(context, "movie", "999001", 0, 0, 95, 100)
        await("the unmatched post") { prefs.getString("trakt_status", "") == "A title could not be matched by the provider" }
        // Posted again with the next completion, and kept again, while the matched title is sent.
        TrackingAccounts.completed(context, "movie", "1005", 0, 0, 95, 100)
        await("the matched post") { "movie:1005" in prefs.getStringSet("trakt_sent", emptySet())!! }
        // After the matched title is sent, the queue's JSON keys hold only the unmatched one.
        assertEquals(listOf("movie:999001"), JSONObject(prefs.getString("trakt_queue", "{}")!!).keys().asSequence().toList())
        syncNow("trakt")
        assertEquals("Some watch history is still pending", prefs.getString("trakt_status", ""))
        // A list change for an unmatched title returns this message instead of null.
        assertEquals("The provider could not match this title", change("trakt", "movie", "999001", "watchlist", "add"))
    }
}
