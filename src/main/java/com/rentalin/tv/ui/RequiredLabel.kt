/*
 * Shows a field name, marked required when its JSON isRequired flag is true; a missing flag means
 * not required.
 */
package com.rentalin.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class RequiredLabel(private val name: String, private val field: JSONObject) {
    @Composable
    operator fun invoke() {
        Text(name + if (field.optBoolean("isRequired")) " (required)" else "")
    }
}
