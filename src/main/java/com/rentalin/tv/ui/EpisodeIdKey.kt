/*
 * Returns each episode's id as its lazy-list key, so a row keeps its identity when the list
 * changes.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.data.EpisodeUi

object EpisodeIdKey : (EpisodeUi) -> Any {
    override fun invoke(episode: EpisodeUi): Any = episode.id
}
