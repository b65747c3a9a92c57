package app.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** A white chevron that points right, or left when [pointsRight] is false: the seek direction. */
class ChevronDrawable(context: Context, private val pointsRight: Boolean) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = 2.5f * context.resources.displayMetrics.density
    }
    private val path = Path()

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        val tipX = if (pointsRight) b.left + w * 0.7f else b.left + w * 0.3f
        val tailX = if (pointsRight) b.left + w * 0.35f else b.left + w * 0.65f
        path.reset()
        path.moveTo(tailX, b.top + h * 0.2f)
        path.lineTo(tipX, b.top + h * 0.5f)
        path.lineTo(tailX, b.top + h * 0.8f)
        canvas.drawPath(path, paint)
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
