package app.addon.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * The dark scrim over the lower part of a card. [alphaPercent] is the opacity at the bottom edge,
 * [spreadPercent] how much of the height the fade covers and [offsetPercent] where (from the top)
 * the fade starts; all three are percentages of the card.
 */
class OverlayGradientDrawable(
    private val alphaPercent: Int,
    private val spreadPercent: Int,
    private val offsetPercent: Int,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val height = b.height().toFloat()
        val start = b.top + height * offsetPercent.coerceIn(0, 100) / 100f
        val end = (start + height * spreadPercent.coerceIn(0, 100) / 100f).coerceAtMost(b.bottom.toFloat())
        val bottomAlpha = (255 * alphaPercent.coerceIn(0, 100) / 100)
        paint.shader = LinearGradient(
            0f, start, 0f, maxOf(end, start + 1f),
            Color.TRANSPARENT, Color.argb(bottomAlpha, 0, 0, 0), Shader.TileMode.CLAMP
        )
        canvas.drawRect(b.left.toFloat(), start, b.right.toFloat(), b.bottom.toFloat(), paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
