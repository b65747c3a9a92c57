/*
 * This drawable draws one of a set of single-color line icons, chosen by name, straight onto the
 * canvas with anti-aliased lines, arcs and paths. Each shape is placed from the center of the
 * bounds in multiples of a unit u, which is 0.39 of the shorter side, so icons scale with the
 * drawable and stay square. A stroke paint draws outlines and a fill paint draws solid parts.
 * Alpha and color filter go to both paints, and iconSize serves as the fallback bounds and the
 * intrinsic size.
 */
package app.sports.hub

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

internal class SportsIconDrawable(
    private val iconName: String,
    private val iconSize: Int,
    private val iconColor: Int
) : Drawable() {
    /**
     * Round caps and joins soften line ends and corners, such as arrow tips and gear teeth.
     */
    private val strokePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
        strokeCap = android.graphics.Paint.Cap.ROUND
        strokeJoin = android.graphics.Paint.Join.ROUND
        color = iconColor
    }
    private val fillPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.FILL
        color = iconColor
    }

    override fun draw(canvas: Canvas) {
        // When the bounds are empty, for example before setBounds, a square of iconSize at the
        // origin is used.
        val r = (bounds.takeUnless { it.isEmpty } ?: Rect(0, 0, iconSize, iconSize))
        val size = min(r.width().toFloat(), r.height().toFloat())
        val cx = r.exactCenterX()
        val cy = r.exactCenterY()
        // Example: 48 px bounds give u = 18.72, so shapes reaching 0.9u end about 16.8 px from
        // center, inside the 24 px half-width.
        val u = size * 0.39f
        // The stroke is 8.8% of size but never below 1.6 px. For example, 48 px gives 4.224, while
        // 16 px gives 1.408, so 1.6 is used.
        strokePaint.strokeWidth = (size * 0.088f).takeIf { it >= 1.6f } ?: 1.6f
        // Setting a paint's color also replaces its alpha. The stroke alpha, as last set by
        // setAlpha, is therefore read first and restored on both paints after the colors are
        // reset.
        val paintAlpha = strokePaint.alpha
        strokePaint.color = iconColor
        fillPaint.color = iconColor
        strokePaint.alpha = paintAlpha
        fillPaint.alpha = paintAlpha

        when (iconName) {
            "tv" -> {
                // The screen sits slightly above center. A base line at 0.78u is joined to the
                // screen's bottom edge at 0.48u by a short stem.
                val screen = RectF(cx - 0.90f * u, cy - 0.65f * u, cx + 0.90f * u, cy + 0.48f * u)
                canvas.drawRoundRect(screen, 0.16f * u, 0.16f * u, strokePaint)
                canvas.drawLine(cx - 0.42f * u, cy + 0.78f * u, cx + 0.42f * u, cy + 0.78f * u, strokePaint)
                canvas.drawLine(cx, cy + 0.48f * u, cx, cy + 0.78f * u, strokePaint)
            }
            "grid" -> {
                // There are four rounded squares, each spanning 0.15u to 0.72u from center on both
                // axes, leaving a 0.3u gap between them.
                val squareSize = 0.72f * u
                val gap = 0.15f * u
                val radius = 0.14f * u
                canvas.drawRoundRect(RectF(cx - squareSize, cy - squareSize, cx - gap, cy - gap), radius, radius, strokePaint)
                canvas.drawRoundRect(RectF(cx + gap, cy - squareSize, cx + squareSize, cy - gap), radius, radius, strokePaint)
                canvas.drawRoundRect(RectF(cx - squareSize, cy + gap, cx - gap, cy + squareSize), radius, radius, strokePaint)
                canvas.drawRoundRect(RectF(cx + gap, cy + gap, cx + squareSize, cy + squareSize), radius, radius, strokePaint)
            }
            "globe" -> {
                val radius = 0.88f * u
                canvas.drawCircle(cx, cy, radius, strokePaint)
                // A narrow ellipse of half-width 0.44u forms a meridian. The equator stops at
                // 0.86u, just inside the 0.88u outline.
                canvas.drawOval(RectF(cx - 0.44f * u, cy - radius, cx + 0.44f * u, cy + radius), strokePaint)
                canvas.drawLine(cx - 0.86f * u, cy, cx + 0.86f * u, cy, strokePaint)
            }
            "replay" -> {
                val arcRadius = 0.85f * u
                // Canvas angles start at 3 o'clock and run clockwise. Starting at -45 and sweeping
                // 285 degrees leaves a 75 degree gap across the top. The arrow tip at (0.6u,
                // -0.6u) lies about 0.85u from center, which is the start of the arc.
                canvas.drawArc(RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius), -45f, 285f, false, strokePaint)
                val x = cx + 0.60f * u
                val y = cy - 0.60f * u
                val arrow = 0.36f * u
                val wing = 0.04f * u
                canvas.drawLine(x, y, x - arrow, y - wing, strokePaint)
                canvas.drawLine(x, y, x + wing, y - arrow, strokePaint)
            }
            "external" -> {
                val arcRadius = 0.80f * u
                // The oval is shifted down and left, and its sweep from 35 to 265 degrees leaves
                // the top right open. The diagonal runs into that opening, and the two 0.45u lines
                // form a corner head at (cx + 0.8u, cy - 0.8u).
                canvas.drawArc(RectF(cx - arcRadius, cy - 0.55f * u, cx + 0.55f * u, cy + arcRadius), 35f, 230f, false, strokePaint)
                canvas.drawLine(cx - 0.05f * u, cy + 0.05f * u, cx + arcRadius, cy - arcRadius, strokePaint)
                canvas.drawLine(cx + 0.35f * u, cy - arcRadius, cx + arcRadius, cy - arcRadius, strokePaint)
                canvas.drawLine(cx + arcRadius, cy - 0.35f * u, cx + arcRadius, cy - arcRadius, strokePaint)
            }
            "star_outline", "star_filled" -> {
                val outer = 0.98f * u
                val inner = 0.44f * u
                val star = android.graphics.Path()
                // Ten points 36 degrees apart alternate between the outer and inner radius,
                // starting straight up at -90 degrees, which gives a five-pointed star.
                repeat(10) { index ->
                    val radius = if (index % 2 == 0) outer else inner
                    val angle = Math.toRadians(index * 36.0 - 90.0)
                    val px = cx + cos(angle) * radius
                    val py = cy + sin(angle) * radius
                    if (index == 0) star.moveTo(px.toFloat(), py.toFloat()) else star.lineTo(px.toFloat(), py.toFloat())
                }
                star.close()
                // Only star_filled uses the fill paint. star_outline strokes the same path.
                if (iconName == "star_filled") canvas.drawPath(star, fillPaint) else canvas.drawPath(star, strokePaint)
            }
            "settings" -> {
                val outer = Path()
                // 48 points 7.5 degrees apart form eight groups of six. In each group, indices 1
                // to 3 sit at 0.95u and the rest at 0.73u, which makes eight teeth with slanted
                // straight sides.
                repeat(48) { index ->
                    val angle = Math.toRadians(index * 7.5 - 90.0)
                    val radius = if (index % 6 in 1..3) 0.95f * u else 0.73f * u
                    val px = cx + (cos(angle) * radius).toFloat()
                    val py = cy + (sin(angle) * radius).toFloat()
                    if (index == 0) outer.moveTo(px, py) else outer.lineTo(px, py)
                }
                outer.close()
                canvas.drawPath(outer, strokePaint)
                canvas.drawCircle(cx, cy, 0.30f * u, strokePaint)
            }
            "eye_open" -> {
                val eye = Path().apply {
                    moveTo(cx - u, cy)
                    // Two quadratic curves with control points 1.25u above and below center make
                    // an almond shape from -u to +u. Each curve peaks at half the control offset,
                    // 0.625u.
                    quadTo(cx, cy - 1.25f * u, cx + u, cy)
                    quadTo(cx, cy + 1.25f * u, cx - u, cy)
                    close()
                }
                canvas.drawPath(eye, strokePaint)
                canvas.drawCircle(cx, cy, 0.27f * u, fillPaint)
            }
            "eye_closed" -> {
                val eye = Path().apply {
                    moveTo(cx - u, cy)
                    quadTo(cx, cy - 1.25f * u, cx + u, cy)
                    quadTo(cx, cy + 1.25f * u, cx - u, cy)
                    close()
                }
                canvas.drawPath(eye, strokePaint)
                // This uses the same outline as eye_open, with a diagonal slash instead of the
                // pupil.
                canvas.drawLine(cx - 0.85f * u, cy - 0.85f * u, cx + 0.85f * u, cy + 0.85f * u, strokePaint)
            }
            "search_control" -> {
                canvas.drawCircle(cx - 0.20f * u, cy - 0.20f * u, 0.62f * u, strokePaint)
                // The handle starts about 0.64u from the lens center, which is just past the 0.62u
                // radius, so it meets the lens edge.
                canvas.drawLine(cx + 0.25f * u, cy + 0.25f * u, cx + 0.95f * u, cy + 0.95f * u, strokePaint)
            }
            // Any other name draws the three-line list icon.
            else -> {
                val left = cx - 0.75f * u
                val right = cx + 0.75f * u
                canvas.drawLine(left, cy - 0.48f * u, right, cy - 0.48f * u, strokePaint)
                canvas.drawLine(left, cy, right, cy, strokePaint)
                canvas.drawLine(left, cy + 0.48f * u, right, cy + 0.48f * u, strokePaint)
            }
        }
    }

    /**
     * Alpha set here survives later draws, because draw copies the stroke alpha back after
     * resetting the colors.
     */
    override fun setAlpha(alpha: Int) {
        strokePaint.alpha = alpha
        fillPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        strokePaint.colorFilter = colorFilter
        fillPaint.colorFilter = colorFilter
    }

    /**
     * The result is reported as translucent whatever the color, since the shapes leave uncovered
     * pixels inside the bounds.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * This is only a size hint. draw uses the real bounds whenever they are not empty.
     */
    override fun getIntrinsicWidth(): Int = iconSize

    override fun getIntrinsicHeight(): Int = iconSize
}
