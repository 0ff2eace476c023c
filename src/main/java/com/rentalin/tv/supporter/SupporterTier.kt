package com.rentalin.tv.supporter

/** The three tiers a membership can stand on, in ascending order. */
enum class SupporterTier(val label: String) {
    /**
     * Declaration order is compared by ordinal, so keep it ascending.
     */
    FREE("Free"),
    SUPPORTER("Supporter"),
    PLUS("Supporter Plus"),
}
