package com.rentalin.tv.player

/**
 * A '#' line with leading spaces only fails here if it was already trimmed.
 */
internal object BlockedHostFilter : (String) -> Boolean {
    override fun invoke(line: String): Boolean =
        // A filter list file may contain blank lines and comments; only
        // keep the lines that can actually be hostnames.
        line.isNotBlank() && !line.startsWith("#")
}
