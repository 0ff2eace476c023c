package com.rentalin.tv.supporter

/**
 * One entry of a profile picker row: the catalog id it selects and the label shown for it.
 */
data class SupporterOption(val value: String, val label: String) {
    /** The id the theme row selects; the same as value. */
    val defaultValue: String get() = value
}
