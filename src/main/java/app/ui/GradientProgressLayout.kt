package app.ui

import app.host.HostActivity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.widget.LinearLayout

/**
 * Dark bar background with a cyan gradient filling the width up to [gradientProgress],
 * a highlight line under the filled part and a bottom border.
 */
class GradientProgressLayout(
    val dims: UpdateBanner,
    context: HostActivity,
) : LinearLayout(context) {

    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F5111620") // near-opaque dark
    }
    val gradPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#00E5FF")
    }
    val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#402A3A4A")
    }
    var gradientProgress: Float = 0f
    var lastW = -1

    init {
        // LinearLayout skips onDraw by default. Clearing this flag makes onDraw run.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // With zero size nothing is drawn.
        if (w <= 0f || h <= 0f) { super.onDraw(canvas); return }
        canvas.drawRect(0f, 0f, w, h, bgPaint)
        // At zero or negative progress, only the background and the 1dp bottom border are drawn.
        if (gradientProgress <= 0f) {
            canvas.drawRect(0f, h - dims.dp(1), w, h, borderPaint)
            super.onDraw(canvas); return
        }
        // gradientProgress is a fraction of the width; 0.25 on a 400px bar fills 100px.
        val barW = w * gradientProgress
        val barH = dims.dp(2)
        // Cyan gradient fill up to the progress width; shader rebuilt when the width changes
        if (width != lastW) {
            lastW = width
            gradPaint.shader = LinearGradient(0f, 0f, w, 0f,
                Color.parseColor("#1A00E5FF"), Color.parseColor("#3D00E5FF"),
                Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, barW, h, gradPaint)
        // Highlight line along the bottom of the filled part
        canvas.drawRect(0f, h - barH, barW, h, edgePaint)
        // Bottom border
        canvas.drawRect(0f, h - dims.dp(1), w, h, borderPaint)
        super.onDraw(canvas)
    }
}
