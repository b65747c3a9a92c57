/*
 * Draws a progress frame whose edges depend on level: the top line always, both sides from 50, and
 * the bottom from 100. When gradientAlpha is positive, a white-to-transparent vertical gradient
 * fills the top 60% of the bounds. The gradient shader is cached by height and rebuilt from
 * onBoundsChange, or from draw when the height has changed. Alpha and colour-filter requests are
 * ignored.
 */
package app.addon.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

class ProgressBarDrawable(
    borderAlpha: Int,
    private val gradientAlpha: Int,
    private val level: Int,
) : Drawable() {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.argb(borderAlpha, 255, 255, 255)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    /**
     * The value -1 marks that no shader is cached for any height.
     */
    private var lastShaderHeight = -1f

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        updateShader(bounds.height().toFloat())
    }

    fun updateShader(height: Float) {
        if (gradientAlpha <= 0 || height <= 0f) {
            fillPaint.shader = null
            lastShaderHeight = -1f
            return
        }
        // Skips the rebuild when the cached shader already matches this height.
        if (height == lastShaderHeight && fillPaint.shader != null) return
        lastShaderHeight = height
        fillPaint.shader = LinearGradient(
            0f, 0f, 0f, height * 0.6f,
            Color.argb(gradientAlpha, 255, 255, 255),
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP,
        )
    }

    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        if (w <= 0f || h <= 0f) return

        val drawBottom = level >= 100
        val drawSides = level >= 50

        // Lines stop 10.5 px short of each end, which leaves the corners open.
        val inset = 10.5f

        // Each edge line sits 1 px inside the bounds so the 2 px stroke is not clipped.
        canvas.drawLine(inset, 1f, w - inset, 1f, strokePaint)

        if (drawSides) {
            canvas.drawLine(1f, inset, 1f, h - inset, strokePaint)
            canvas.drawLine(w - 1f, inset, w - 1f, h - inset, strokePaint)
        }

        if (drawBottom) {
            canvas.drawLine(inset, h - 1f, w - inset, h - 1f, strokePaint)
        }

        if (gradientAlpha > 0) {
            // Rebuilds the shader here whenever the cached height differs from the current bounds.
            if (fillPaint.shader == null || lastShaderHeight != h) {
                updateShader(h)
            }
            canvas.drawRect(0f, 0f, w, h * 0.6f, fillPaint)
        }
    }

    /**
     * Alpha is fixed by the constructor arguments, so setAlpha has no effect.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
