/*
 * Checks the pure tier and appearance rules without Firestore: SupporterState.tierAt, and the
 * catalog's required tier and effective appearance for a given tier.
 */
package com.rentalin.tv.supporter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupporterTierTest {
    private val day = 86_400_000L

    @Test
    fun membershipIsFreeUnlessGrantedValidAndRecentlyVerified() {
        // Ten days in, so subtracting a day or a little more stays positive.
        val now = 10 * day
        assertEquals(SupporterTier.FREE, SupporterState().tierAt(now))
        val paid = SupporterState(granted = SupporterTier.PLUS, validUntil = now + day, verifiedAt = now - day)
        assertEquals(SupporterTier.PLUS, paid.tierAt(now))
        // Expiry is exclusive: validUntil equal to now already gives FREE.
        assertEquals(SupporterTier.FREE, paid.copy(validUntil = now).tierAt(now))
        // Verification must be at most one day old and not in the future, so one millisecond older
        // than a day, or one ahead of now, gives FREE.
        assertEquals(SupporterTier.FREE, paid.copy(verifiedAt = now - day - 1).tierAt(now))
        assertEquals(SupporterTier.FREE, paid.copy(verifiedAt = now + 1).tierAt(now))
    }

    @Test
    fun appearanceNeedsItsMostExclusivePieceAndFallsBackWhenLocked() {
        assertEquals(SupporterTier.FREE, SupporterCatalog.required(Appearance(avatar = "ghost", theme = "jade", background = "ocean")))
        // A custom theme id needs Supporter.
        assertEquals(SupporterTier.SUPPORTER, SupporterCatalog.required(Appearance(theme = "custom_1a2b3c")))
        assertEquals(SupporterTier.PLUS, SupporterCatalog.required(Appearance(avatar = "dragon", theme = "rose", background = "orbit")))
        val locked = Appearance(avatar = "dragon", theme = "aurora", background = "night")
        // effective resets every piece above the given tier to its default; at SUPPORTER only the
        // dragon avatar survives, so aurora and night need more than SUPPORTER.
        assertEquals(Appearance(), SupporterCatalog.effective(locked, SupporterTier.FREE))
        assertEquals(Appearance(avatar = "dragon"), SupporterCatalog.effective(locked, SupporterTier.SUPPORTER))
        assertEquals(locked, SupporterCatalog.effective(locked, SupporterTier.PLUS))
        // A default state has no granted tier, so even locked choices show as the default
        // appearance.
        assertEquals(Appearance(), SupporterState(appearance = locked).effective)
    }
}
