package com.rentalin.tv.supporter

/** The signed-in account, its granted tier, and its chosen appearance. */
data class SupporterState(
    val uid: String = "",
    val name: String = "",
    val email: String = "",
    val photo: String? = null,
    val granted: SupporterTier = SupporterTier.FREE,
    val validUntil: Long = 0L,
    val verifiedAt: Long = 0L,
    val appearance: Appearance = Appearance(),
    /** An optional status message. */
    val message: String? = null,
) {
    /** What the member is entitled to at `now`: the granted tier while still
     *  before `validUntil` and verified within the last day, otherwise free.
     */
    fun tierAt(now: Long): SupporterTier {
        // The gap since verification must be from 0 to 86,400,000 ms (one day) inclusive. A
        // verifiedAt later than now gives a negative gap, which falls back to free. For example,
        // verifiedAt 1,000 and now 86,401,001 gives a gap of 86,400,001, so free.
        if (now < validUntil &&
            (now - verifiedAt) in 0L..86_400_000L
        ) return granted
        return SupporterTier.FREE
    }

    /**
     * This reads the wall clock each time, so successive reads can differ.
     */
    val tier: SupporterTier get() = tierAt(System.currentTimeMillis())

    /** The stored appearance with any choice the current tier doesn't unlock
     *  reset to its default.  Never stored. */
    val effective: Appearance get() = SupporterCatalog.effective(appearance, tier)
}
