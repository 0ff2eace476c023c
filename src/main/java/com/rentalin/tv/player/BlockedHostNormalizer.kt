package com.rentalin.tv.player

import java.util.Locale

internal object BlockedHostNormalizer : (String) -> String {
    /**
     * Locale.US keeps lowercasing the same whatever the device locale is.
     */
    override fun invoke(it: String): String = it.trim().lowercase(Locale.US)
}
