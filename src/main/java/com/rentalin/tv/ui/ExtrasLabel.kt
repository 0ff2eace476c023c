package com.rentalin.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ExtrasLabel(private val name: String, private val extras: MutableState<Map<String, String>>) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // Only a missing key shows "Any"; a stored blank value shows empty.
        Text("$name: ${extras.value[name] ?: "Any"}")
    }
}
