/*
 * A selectable background with id and label; tier defaults to PLUS.
 */
package com.rentalin.tv.supporter

data class BackgroundChoice(val id: String, val label: String, val tier: SupporterTier = SupporterTier.PLUS)
