/*
 * Groups a titled list of media items that are shown together.
 */
package com.rentalin.tv.data

data class MediaRow(
    val title: String,
    val items: List<MediaItemUi>
)
