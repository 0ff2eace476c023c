/*
 * Turns a typed value into a name-and-value change for one field.
 */
package com.rentalin.tv.ui

internal class UpdateExtraAction(
    private val name: String,
    private val onChange: (Pair<String, String>) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onChange(name to value)
    }
}
