package com.rentalin.tv.data

internal class SeasonNumberComparator : Comparator<SeasonUi> {
    /**
     * Sorts ascending by season number; compareValues places null before any number.
     */
    override fun compare(t1: SeasonUi, t2: SeasonUi): Int {
        return compareValues(t1.seasonNumber, t2.seasonNumber)
    }
}
