/*
 * Shows an empty addon panel whose headline depends on the current filters, followed by a fixed
 * hint about browsing or syncing.
 */
package com.rentalin.tv.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun EmptyAddons(
    tab: String,
    query: String,
    type: String,
) {
    AddonPanel {
        Text(
            if (tab == "Installed" &&
                query.isBlank() &&
                type == "all"
            ) {
                "No addons installed yet"
            } else {
                "No matching addons"
            },
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            "Browse Official or Community, or sync the addons installed on your phone using the same account.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
