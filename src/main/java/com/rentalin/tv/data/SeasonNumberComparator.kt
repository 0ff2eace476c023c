/*
 * Orders seasons by ascending season number, using compareValues on the two numbers.
 */
package com.rentalin.tv.data

internal class SeasonNumberComparator : Comparator<SeasonUi> {
    override fun compare(first: SeasonUi, second: SeasonUi): Int {
        return compareValues(first.seasonNumber, second.seasonNumber)
    }
}
