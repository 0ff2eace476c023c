package com.rentalin.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class AddonEmptyStateItem(
    private val tabState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val typeState: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        AddonPanel {
            // "No addons installed yet" appears only on the Installed tab with a blank query and
            // type "all"; any other tab, query or type shows "No matching addons".
            Text(
                if (getTab(tabState) == "Installed" &&
                    getQuery(queryState).isBlank() &&
                    getType(
                        typeState,
                    ) == "all"
                ) {
                    "No addons installed yet"
                } else {
                    "No matching addons"
                },
                style = MaterialTheme.typography.titleLarge,
            )
            // This hint shows under both headings, whatever the tab or filters.
            Text(
                "Browse Official or Community, or sync the addons installed on your phone using the same account.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
