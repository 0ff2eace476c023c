package com.rentalin.tv.ui

/** Orders sources that have an addon id before those without one. */
class CinemaTitlePageSourceOrder(private val state: RentaLinTvState) : Comparator<Int> {
    override fun compare(left: Int, right: Int): Int {
        val leftDead = state.sources[left].addonId.isBlank()
        val rightDead = state.sources[right].addonId.isBlank()
        // false sorts before true, so sources with a blank addonId go last. Sources in the same
        // group compare equal.
        return compareValues(leftDead, rightDead)
    }
}
