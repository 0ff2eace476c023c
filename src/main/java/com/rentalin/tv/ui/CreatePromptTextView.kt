/*
 * Builds a TextView styled with 14sp light-grey text and 1.2 times line spacing.
 */
package com.rentalin.tv.ui

import android.content.Context
import android.graphics.Color
import android.widget.TextView

internal fun createPromptTextView(context: Context): TextView = TextView(context).apply {
    textSize = 14f
    setTextColor(Color.rgb(224, 224, 224))
    setLineSpacing(0f, 1.2f)
}
