/*
 * Resolves a click on a source card either to an external viewer through an ACTION_VIEW intent or
 * to the index callback, and clears any earlier message first.
 */
package com.rentalin.tv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rentalin.tv.data.SourceLink

/**
 * Click on one source card. An external link opens in the app that handles it, and a failure to
 * open is shown through message; any other source is passed on by its index into state.sources.
 */
class CinemaTitlePageSourceClick(
    private val source: SourceLink,
    private val context: Context,
    private val onSelect: (Int) -> Unit,
    private val index: Int,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so an error left by an earlier failed link disappears on the next click,
        // whatever that click's outcome.
        message.value = null
        if (!source.external) {
            onSelect(index)
            return
        }
        try {
            // The new-task flag lets this start from a context that is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            message.value = "No app on this device can open this link."
        }
    }
}
