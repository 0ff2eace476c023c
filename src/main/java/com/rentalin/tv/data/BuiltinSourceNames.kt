/*
 * Maps a zero-based index to a display name from a fixed list. Once the index runs past that list,
 * it builds a numbered fallback name instead.
 */
package com.rentalin.tv.data

import java.util.Locale

object BuiltinSourceNames {
    private val names = listOf(
        "Red Room", "Shadow Reel", "Crimson Vault", "Midnight Signal", "Ghost Light",
        "Phantom Gate", "Afterimage", "Velvet Screen", "Dark Lantern", "Scarlet Frame",
        "Night Archive", "Hidden Cut", "Blood Moon", "Black Curtain", "Specter Feed",
        "Final Frame", "Crimson Stage", "Shadow Box", "Red Signal", "Nocturne",
        "Flicker Room", "Haunted Frame", "Ruby Lantern", "Moonlit Reel", "Black Static",
        "Ember Screen", "Dead Air", "Velvet Signal", "Darkroom", "Scarlet Door",
        "Midnight Reel", "Ghost Screen", "Red Archive", "Night Signal", "Hidden Room",
        "Crimson Cut", "Shadow Vault", "After Dark", "Black Reel", "Red Curtain",
        "Specter Room", "Moon Vault", "Static Hall", "Velvet Cut", "Final Signal",
        "Dark Signal", "Ruby Frame", "Scarlet Vault", "Night Cut", "Crimson Room",
        "Ghost Vault", "Black Lantern", "Red Static", "Hidden Signal", "Midnight Vault",
        "Shadow Signal", "Velvet Vault", "Afterglow", "Final Cut"
    )

    /**
     * getOrNull sends any out-of-range index, including negatives, to the fallback. With 59 names,
     * index 59 yields Phantom Vault 60. Locale.US keeps the zero-padded digits ASCII.
     */
    fun name(index: Int): String = names.getOrNull(index)
        ?: String.format(Locale.US, "Phantom Vault %02d", index + 1)
}
