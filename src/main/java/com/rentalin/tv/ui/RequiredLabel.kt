package com.rentalin.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class RequiredLabel(private val name: String, private val field: JSONObject) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A missing isRequired counts as false, so no suffix is shown.
        Text(name + if (field.optBoolean("isRequired")) " (required)" else "")
    }
}
