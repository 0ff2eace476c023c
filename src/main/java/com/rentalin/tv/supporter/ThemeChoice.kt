package com.rentalin.tv.supporter

/** A selectable colour theme: a start colour, an end colour (the start colour
 *  unless given), and the tier that unlocks it.
 */
data class ThemeChoice(
    val id: String,
    val label: String,
    val start: Int,
    val end: Int = start,
    val tier: SupporterTier = SupporterTier.SUPPORTER,
)
