/*
 * Trims and lowercases hosts with a fixed US locale, so the device locale cannot change the
 * result.
 */
package com.rentalin.tv.player

import java.util.Locale

internal object BlockedHostNormalizer : (String) -> String {
    override fun invoke(host: String): String = host.trim().lowercase(Locale.US)
}
