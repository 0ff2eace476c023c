/*
 * A selectable avatar with id, label and colour; tier defaults to FREE.
 */
package com.rentalin.tv.supporter

data class AvatarChoice(val id: String, val label: String, val color: Int, val tier: SupporterTier = SupporterTier.FREE)
