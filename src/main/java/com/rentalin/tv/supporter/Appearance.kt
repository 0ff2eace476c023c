/*
 * Holds the chosen avatar, theme and background ids, each with a default.
 */
package com.rentalin.tv.supporter

data class Appearance(
    val avatar: String = "account",
    val theme: String = "phantom",
    val background: String = "plain"
)
