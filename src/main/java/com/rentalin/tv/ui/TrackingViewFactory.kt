/*
 * Creates a new TrackingView for each call, acting as a factory from Context to view.
 */
package com.rentalin.tv.ui

import android.content.Context

import com.rentalin.tv.torrent.TrackingView

internal object TrackingViewFactory : (Context) -> TrackingView {
    override fun invoke(context: Context): TrackingView = TrackingView(context)
}
