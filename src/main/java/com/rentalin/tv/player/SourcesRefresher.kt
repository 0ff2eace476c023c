/*
 * While the dialog is showing, this updates every source row and reposts itself on the view every
 * 750 ms. The loop stops at the first run after the dialog closes.
 */
package com.rentalin.tv.player

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView

internal class SourcesRefresher(
    private val dialog: Dialog,
    private val rows: List<LinearLayout>,
    private val view: PhantomStreamPlayerView,
    private val labels: List<TextView>,
    private val details: List<TextView>
) : Runnable {
    override fun run() {
        if (!dialog.isShowing) return
        for (i in rows.indices) {
            rows.showSourcesUpdateRow(view, labels, details, i)
        }
        view.postDelayed(this, 750L)
    }
}
