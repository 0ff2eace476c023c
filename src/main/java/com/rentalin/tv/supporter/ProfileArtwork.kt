/*
 * Decodes the two avatar atlases from resources and holds them for the avatar drawables to read.
 * load decodes only an atlas that is still null, so later calls do nothing once both are set. A
 * decode that returns null is tried again on the next call.
 */
package com.rentalin.tv.supporter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.rentalin.tv.R

/**
 * Profile images are bitmap atlases loaded from drawable resources.
 */
internal object ProfileArtwork {
    internal var bitmap: Bitmap? = null
        private set
    internal var supporterBitmap: Bitmap? = null
        private set

    fun load(context: Context) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.phantom_avatar_atlas)
        }
        if (supporterBitmap == null) {
            supporterBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.phantom_supporter_avatar_atlas)
        }
    }
}
