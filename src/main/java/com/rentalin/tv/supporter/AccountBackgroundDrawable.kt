/*
 * Paints an account card background: a diagonal two-colour gradient in a rounded rectangle chosen
 * by id, then a faint white pattern for that id on top. One shared Paint is used for both layers,
 * so each draw resets the colour, alpha, shader and style it changes. The alpha given to setAlpha
 * is kept in fade and scaled down for the overlay.
 */
package com.rentalin.tv.supporter

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * plain is the colour for ids with no preset; it is used at both ends of the gradient, so the fill
 * is flat.
 */
class AccountBackgroundDrawable(
    private val id: String,
    private val plain: Int = 0xFF1C1D26.toInt()
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // The alpha from setAlpha. Each colour set below resets the paint's alpha, so it is applied again.
    private var fade = 0xFF
    override fun draw(canvas: Canvas) {
        val r = RectF(bounds)
        // Ids with no preset, including "plain", fall to the else branch and get the flat plain
        // colour.
        val colors = when (id) {
            "night" -> intArrayOf(0xFF252344.toInt(), 0xFF121421.toInt())
            "aurora" -> intArrayOf(0xFF143E46.toInt(), 0xFF33244C.toInt())
            "forest" -> intArrayOf(0xFF294B3C.toInt(), 0xFF12271F.toInt())
            "ocean" -> intArrayOf(0xFF0C465B.toInt(), 0xFF102438.toInt())
            "cinema" -> intArrayOf(0xFF492130.toInt(), 0xFF1B1722.toInt())
            "slate" -> intArrayOf(0xFF303B4A.toInt(), 0xFF141A23.toInt())
            "orbit" -> intArrayOf(0xFF193659.toInt(), 0xFF191C32.toInt())
            else -> intArrayOf(plain, plain)
        }
        // Sets the requested alpha, because the overlay below leaves the shared paint at a lower
        // alpha from the previous draw.
        paint.color = Color.WHITE
        paint.alpha = fade
        // The gradient runs from the top-left to the bottom-right corner. The shader's colours
        // replace the paint's white, and only the paint's alpha still applies.
        paint.shader = LinearGradient(r.left, r.top, r.right, r.bottom, colors, null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(r, 24f, 24f, paint)
        paint.shader = null
        // Only "plain" skips the overlay; any other id without a preset still gets the dotted
        // pattern from the else branch below.
        if (id == "plain") return
        val count = canvas.save()
        // Overlay shapes reach past the bounds (ocean ovals, aurora arcs, the orbit ring), so
        // drawing is clipped to the rectangle and then restored.
        canvas.clipRect(r)
        paint.color = 0x28FFFFFF
        // Scales the overlay alpha by fade; for example, fade 0x80 gives 40 * 128 / 255 = 20.
        paint.alpha = 0x28 * fade / 0xFF
        when (id) {
            "slate" -> repeat(5) { i -> val x = r.left + r.width() * i / 4f; canvas.drawLine(x, r.top, x + r.width() * .3f, r.bottom, paint) }
            "ocean" -> repeat(4) { i -> canvas.drawOval(r.left - r.width() * .3f, r.top + r.height() * (.3f + i * .2f), r.right + r.width() * .3f, r.bottom + r.height() * (.7f + i * .2f), paint) }
            "forest" -> repeat(7) { i ->
                val x = r.left + r.width() * i / 6f
                // Peaks rise to 15%, 30% or 45% of the height, and the pattern repeats every three
                // trees.
                canvas.drawPath(Path().apply { moveTo(x - r.width() * .2f, r.bottom); lineTo(x, r.top + r.height() * (.15f + i % 3 * .15f)); lineTo(x + r.width() * .2f, r.bottom); close() }, paint)
            }
            "cinema" -> repeat(7) { i -> val x = r.left + r.width() * i / 6f; canvas.drawRect(x, r.top, x + 2, r.bottom, paint) }
            "aurora" -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = r.width() * .08f
                repeat(3) { i ->
                    canvas.drawArc(r.left - r.width() * .3f, r.top + r.height() * (-.9f + i * .18f), r.right + r.width() * .3f, r.bottom + r.height() * .5f, 5f, 155f, false, paint)
                }
                // Returns the shared paint to FILL so that the next draw's gradient is filled, not
                // stroked.
                paint.style = Paint.Style.FILL
            }
            else -> {
                // Positions come from modular steps; for example, i = 0 puts a dot at 19/101 of
                // the width and 11/97 of the height. Every third dot is larger.
                repeat(25) { i -> canvas.drawCircle(r.left + (19 + i * 67) % 101 * r.width() / 101, r.top + (11 + i * 37) % 97 * r.height() / 97, if (i % 3 == 0) 2.8f else 1.3f, paint) }
                if (id == "orbit") {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 3f
                    // The ring is centred on the bottom edge, 15% in from the right, with a radius
                    // of 80% of the height, so only its upper part shows.
                    canvas.drawCircle(r.right - r.width() * .15f, r.bottom, r.height() * .8f, paint)
                    paint.style = Paint.Style.FILL
                }
            }
        }
        canvas.restoreToCount(count)
    }
    override fun setAlpha(alpha: Int) { fade = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
