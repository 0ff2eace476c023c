package com.rentalin.tv.data

internal class EpisodeNumberComparator : Comparator<EpisodeUi> {
    /**
     * Sorts ascending by episode number; compareValues places null before any number.
     */
    override fun compare(t1: EpisodeUi, t2: EpisodeUi): Int {
        return compareValues(t1.episodeNumber, t2.episodeNumber)
    }
}
