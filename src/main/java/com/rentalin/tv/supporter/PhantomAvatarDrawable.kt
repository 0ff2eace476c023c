/*
 * Draws a round profile avatar for an id. "account" gets a vector silhouette. Other ids get one
 * cell cut from a bitmap atlas held by ProfileArtwork, scaled into an oval clip. Supporter ids use
 * a 4×3 atlas and all other ids a 4×4 one. Nothing is drawn for them until ProfileArtwork.load has
 * decoded the matching atlas.
 */
package com.rentalin.tv.supporter

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

class PhantomAvatarDrawable(private val id: String) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    override fun draw(canvas: Canvas) {
        if (id == "account") {
            val b = RectF(bounds)
            // Setting a colour resets the paint's alpha, so the alpha from setAlpha is put back.
            val alpha = paint.alpha
            paint.color = 0xFF626978.toInt(); paint.alpha = alpha; canvas.drawOval(b, paint)
            paint.color = 0xFFF3F4F7.toInt(); paint.alpha = alpha; canvas.drawCircle(b.centerX(), b.top + b.height()*.35f, b.width()*.16f, paint)
            canvas.drawRoundRect(b.left + b.width()*.22f, b.top + b.height()*.57f, b.right - b.width()*.22f, b.top + b.height()*.83f, b.width()*.14f, b.width()*.14f, paint)
            return
        }
        val supporterIndex = listOf(
            "dragon", "wolf", "samurai", "inventor", "octopus", "lion",
            "golem", "cyber", "phoenix", "stag", "vampire", "alien"
        ).indexOf(id)
        // Returns without drawing while the needed atlas is still null.
        val source = (if (supporterIndex >= 0) ProfileArtwork.supporterBitmap else ProfileArtwork.bitmap) ?: return
        val basic = listOf(
            "ghost", "star", "orbit", "cat", "crown", "spark", "moon", "bear", "panda", "red_panda", "dog", "rabbit",
            "tiger", "penguin", "nova", "eclipse"
        )
        // Ids found in neither list fall to index 0, the first cell of the basic atlas.
        val row = if (supporterIndex >= 0) supporterIndex else basic.indexOf(id).coerceAtLeast(0)
        val columns = 4
        val rows = if (supporterIndex >= 0) 3 else 4
        // The index maps to column index % 4 and row index / 4; for example, "lion" (5) in a
        // 1024×768 supporter atlas gives Rect(256, 256, 512, 512).
        val cell = Rect(source.width * (row % columns) / columns, source.height * (row / columns) / rows, source.width * (row % columns + 1) / columns, source.height * (row / columns + 1) / rows)
        if (cell.height() > cell.width()) {
            // Tall cells lose equal strips at top and bottom to become square; for example,
            // 256×300 loses 22 px at each side. Wider cells are left as they are.
            val trim = (cell.height() - cell.width()) / 2
            cell.top += trim; cell.bottom -= trim
        }
        val target = RectF(bounds)
        val saved = canvas.save()
        canvas.clipPath(Path().apply { addOval(target, Path.Direction.CW) })
        canvas.drawBitmap(source, cell, target, paint)
        canvas.restoreToCount(saved)
    }
    /**
     * The alpha is stored on the paint itself, which is why the account branch reads it back
     * before changing colour.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
