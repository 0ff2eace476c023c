/*
 * Draws "Install" plus the addon's name as a button label, called with the button's row scope.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.rentalin.tv.torrent.TorrentPreferences

class InstallButtonLabel(
    private val a: TorrentPreferences.Addon
) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text("Install ${a.name}")
    }
}
