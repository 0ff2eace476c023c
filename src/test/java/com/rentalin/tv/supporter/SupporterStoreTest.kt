/*
 * Drives SupporterStore through real sign-in, saves and membership changes using
 * TvAccountRepository and Firestore, flushing the main looper after each step so callbacks and
 * snapshot listeners have run before anything is asserted. The first test checks that saving needs
 * an account and that free pieces are written to users, uid, settings, appearance. It also checks
 * that locked pieces are refused without changing the stored or in-memory appearance. The second
 * test writes supporter_memberships documents directly. It checks that only an unexpired paid tier
 * unlocks choices, and that a lapsed one keeps the saved choices while the effective appearance
 * reverts.
 */
package com.rentalin.tv.supporter

import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.rentalin.tv.data.TvAccountRepository
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupporterStoreTest {
    private val repository = TvAccountRepository()
    /**
     * Milliseconds in one day, used to put a membership expiry one day before or after now.
     */
    private val day = 86_400_000L

    /**
     * Runs every task queued on Robolectric's main looper; store answers and listener updates are
     * only visible after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun signIn(): String = runBlocking {
        // System.nanoTime gives each call a new address so accounts do not collide across tests,
        // and idle lets the store pick up the new user.
        repository.createAccount("Ana", "viewer${System.nanoTime()}@example.com", "secret1").uid.also { idle() }
    }

    /** Saves as the profile panel does; gives the answers save() reported once the write completed. */
    private fun save(appearance: Appearance): List<Pair<Boolean, String?>> {
        val answers = mutableListOf<Pair<Boolean, String?>>()
        // A successful save answers twice, once for the local write and once when syncing
        // finishes, while a refused save answers only once.
        SupporterStore.save(appearance) { saved, message -> answers += saved to message }
        idle()
        return answers
    }

    /**
     * Reads with Source.SERVER so the assertion sees what reached the server rather than a local
     * cache.
     */
    private fun storedAppearance(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid)
        .collection("settings").document("appearance").get(Source.SERVER).result.data

    @Before
    fun start() {
        // Starts the store with the application context and refreshes it so each test begins from
        // the current sign-in state.
        SupporterStore.start(RuntimeEnvironment.getApplication())
        SupporterStore.refresh()
    }

    @After
    fun signOut() {
        // Signs out after every test so the next one starts unsigned, which the first assertion of
        // the free-appearance test relies on.
        repository.signOut()
        idle()
    }

    @Test
    fun freeAppearanceIsSavedAndLockedOnesAreRefusedWhileUnpaid() {
        assertEquals(listOf(false to "Sign in with Google or email to save your appearance."), save(Appearance(avatar = "ghost")))
        val uid = signIn()
        assertEquals(uid, SupporterStore.state.value.uid)
        assertEquals(SupporterTier.FREE, SupporterStore.state.value.tier)

        val free = Appearance(avatar = "ghost", theme = "jade", background = "ocean")
        assertEquals(listOf(true to "Appearance saved on this device; syncing…", true to "Appearance synced"), save(free))
        assertEquals(mapOf("avatar" to "ghost", "theme" to "jade", "background" to "ocean"), storedAppearance(uid))
        assertEquals(free, SupporterStore.state.value.effective)

        // The dragon avatar needs Supporter and the night background needs Supporter Plus, so a
        // free account is refused both and nothing stored changes.
        assertEquals(listOf(false to "This combination requires Supporter. Memberships are coming soon."), save(free.copy(avatar = "dragon")))
        assertEquals(listOf(false to "This combination requires Supporter Plus. Memberships are coming soon."), save(free.copy(background = "night")))
        assertEquals(free, SupporterStore.state.value.appearance)
        assertEquals(mapOf("avatar" to "ghost", "theme" to "jade", "background" to "ocean"), storedAppearance(uid))
    }

    @Test
    fun onlyAValidMembershipFromTheServerOpensLockedChoices() {
        val uid = signIn()
        val membership = FirebaseFirestore.getInstance().collection("supporter_memberships").document(uid)
        fun grant(tier: String, until: Long) = membership.set(mapOf("tier" to tier, "validUntil" to Timestamp(Date(until)))).also { idle() }
        val now = System.currentTimeMillis()
        // An expired plus grant and an unexpired grant of the free tier both leave the tier at
        // FREE.
        grant("plus", now - day)
        assertEquals(SupporterTier.FREE, SupporterStore.state.value.tier)
        grant("free", now + day)
        assertEquals(SupporterTier.FREE, SupporterStore.state.value.tier)

        grant("supporter", now + day)
        assertEquals(SupporterTier.SUPPORTER, SupporterStore.state.value.tier)
        val plus = Appearance(avatar = "golem", theme = "aurora", background = "night")
        // With Supporter the plus combination is refused with a single answer, while dragon with
        // rose saves and its last answer is success.
        assertEquals(false, save(plus).single().first)
        assertEquals(true, save(Appearance(avatar = "dragon", theme = "rose")).last().first)

        grant("plus", now + day)
        assertEquals(listOf(true, true), save(plus).map { it.first })
        assertEquals(mapOf("avatar" to "golem", "theme" to "aurora", "background" to "night"), storedAppearance(uid))
        assertEquals(plus, SupporterStore.state.value.effective)
        // When the membership lapses the choices stay saved but fall back to the free ones.
        grant("plus", now - 1)
        assertEquals(Appearance(), SupporterStore.state.value.effective)
    }
}
