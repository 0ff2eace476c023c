/*
 * Orders episodes by ascending episode number, using compareValues on the two numbers.
 */
package com.rentalin.tv.data

internal class EpisodeNumberComparator : Comparator<EpisodeUi> {
    override fun compare(first: EpisodeUi, second: EpisodeUi): Int {
        return compareValues(first.episodeNumber, second.episodeNumber)
    }
}
