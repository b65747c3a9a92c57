/*
 * Draws a small mock-up of the channel list so a theme, logo plate and channel style can be
 * previewed together. applyTheme resolves colours from the theme overlay, or uses fixed values for
 * some styles, then stores them in fields and requests a redraw. onDraw reads those fields to
 * paint the background, then the rows with rail cell, label, logo plate and two tabs, and finally
 * a vertical line. Most shapes go through drawRoundedRect, which sets up the shared paint from a
 * flag mask.
 */
package app.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.ui.AppearanceHelper
import app.ui.ChannelKind
import app.ui.DesignStyleChoice
import app.ui.LogoBackgroundChoice
import app.ui.ThemeChoice
import androidx.appcompat.view.ContextThemeWrapper
import tv.mitalin.iptv.R

class ThemePreviewView(context: Context) : View(context) {
    /**
     * One Paint shared by onDraw and drawRoundedRect; each helper call rewrites its colour, style
     * and width, so onDraw sets the style again before drawing directly.
     */
    private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    private var backgroundColor = android.graphics.Color.BLACK
    private var accentColor = android.graphics.Color.BLACK
    private var secondaryColor = android.graphics.Color.BLACK
    private var tertiaryColor = android.graphics.Color.BLACK
    private var onAccentColor = android.graphics.Color.WHITE
    private var lineColor = android.graphics.Color.RED
    /**
     * Holds the logo plate colour, not a resource, or null when no plate is drawn.
     */
    private var logoResId: Int? = null
    private var style: ChannelKind = ChannelKind.STANDARD

    init {
        // Accessibility services skip this purely decorative preview.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Converts dp to pixels with the display density, e.g. 8 dp at density 2.0 gives 16 px.
     */
    fun dp(value: Float): Float {
        return value * this.resources.displayMetrics.density
    }

    fun applyTheme(
        theme: ThemeChoice,
        logos: LogoBackgroundChoice,
        style: ChannelKind
    ) {
        // Attributes are resolved through a wrapper carrying the chosen overlay, so the preview
        // shows that theme's colours rather than the activity's.
        val themeContext = ContextThemeWrapper(this.context, theme.overlay)
        this.style = style
        // Ordinals 3 and 2 use fixed backgrounds; other styles take colorSurfaceContainer, with
        // black passed as the fallback.
        this.backgroundColor = when (style.ordinal) {
            3 -> -15657700
            2 -> -15723752
            else -> AppearanceHelper.resolveThemeColor(
                themeContext,
                R.attr.colorSurfaceContainer,
                android.graphics.Color.BLACK
            )
        }
        this.accentColor = AppearanceHelper.resolveThemeColor(themeContext, R.attr.colorAccent, android.graphics.Color.BLACK)
        // Ordinal 1 reuses the accent colour, 2 and 3 use fixed values, and the rest use
        // colorSurfaceElevated.
        this.secondaryColor = when (style.ordinal) {
            3 -> -14933459
            2 -> -15065563
            1 -> AppearanceHelper.resolveThemeColor(themeContext, R.attr.colorAccent, android.graphics.Color.BLACK)
            else -> AppearanceHelper.resolveThemeColor(themeContext, R.attr.colorSurfaceElevated, android.graphics.Color.BLACK)
        }
        this.tertiaryColor = when (style.ordinal) {
            3 -> -11511965
            2 -> -11511965
            else -> AppearanceHelper.resolveThemeColor(themeContext, R.attr.colorSurfaceStroke, android.graphics.Color.BLACK)
        }
        this.onAccentColor = AppearanceHelper.resolveThemeColor(themeContext, R.attr.colorOnAccent, android.graphics.Color.WHITE)
        // Ordinals 2 and 3 copy onAccentColor, which is why it is resolved on the line before.
        this.lineColor = when (style.ordinal) {
            3 -> this.onAccentColor
            2 -> this.onAccentColor
            else -> AppearanceHelper.resolveThemeColor(themeContext, R.attr.colorLine, android.graphics.Color.RED)
        }
        // The logo plate colour: none for original logos, a light or a dark plate otherwise.
        this.logoResId = when (logos) {
            LogoBackgroundChoice.ORIGINAL -> null
            LogoBackgroundChoice.LIGHT -> android.graphics.Color.parseColor("#E8EDF2")
            LogoBackgroundChoice.DARK -> android.graphics.Color.parseColor("#10151C")
        }
        invalidate()
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        // Corner radius in dp by style ordinal; an ordinal above 5 throws.
        val cornerRadius = this.dp(
            when (this.style.ordinal) {
                0 -> 4.0f
                1 -> 2.5f
                2 -> 2.5f
                3 -> 2.5f
                4 -> 5.0f
                5 -> 1.5f
                else -> throw NoWhenBranchMatchedException()
            }
        )
        val railWidth = this.dp(68.0f)
        val contentLeft = railWidth
        // The content area runs from the end of the 68 dp rail to 8 dp short of the right edge.
        val right = this.width.toFloat() - this.dp(8.0f)
        val dividerLeft = this.dp(
            when (this.style.ordinal) {
                0 -> 3.0f
                4 -> 2.0f
                else -> 1.0f
            }
        )
        // Example at density 2 with a 400 px wide view: rail 136 px, right 384 px, splitX 136 +
        // 248 × 0.56 = 274.88 px, railEnd 136 + 248 × 0.28 = 205.44 px.
        val splitX = contentLeft + (right - contentLeft) * 0.56f
        val railEnd = contentLeft + (right - contentLeft) * 0.28f
        // Mask 1280 (1024 + 256) fills the whole view with the explicit radius, 6 dp for GLASS and
        // 4 dp otherwise.
        drawRoundedRect(
            cornerRadius, this, canvas,
            0.0f, 0.0f, this.width.toFloat(), this.height.toFloat(),
            this.backgroundColor,
            this.dp(if (this.style == ChannelKind.GLASS) 6.0f else 4.0f),
            1280
        )
        if (this.style == ChannelKind.GLASS) {
            // GLASS adds a 26 dp top band in onAccentColor's RGB with its alpha replaced by 0x16.
            drawRoundedRect(
                cornerRadius, this, canvas,
                0.0f, 0.0f, this.width.toFloat(), this.dp(26.0f),
                0x16000000 or (this.onAccentColor and 16777215),
                this.dp(6.0f),
                1280
            )
            this.paint.color = 654311423
            this.paint.style = Paint.Style.STROKE
            this.paint.strokeWidth = this.dp(1.0f)
            // The 1 dp outline is inset by half its width so the whole stroke stays inside the
            // view.
            canvas.drawRoundRect(
                this.dp(0.5f),
                this.dp(0.5f),
                this.width.toFloat() - this.dp(0.5f),
                this.height.toFloat() - this.dp(0.5f),
                this.dp(6.0f),
                this.dp(6.0f),
                this.paint
            )
        }
        // BROADCAST packs four rows at a 20.5 dp step; other styles draw three at 27 dp, which
        // with a 25 dp row height span 6–31, 33–58 and 60–85 dp.
        val rowCount = if (this.style == ChannelKind.BROADCAST) 4 else 3
        val rowStart = if (this.style == ChannelKind.BROADCAST) 5.0f else 6.0f
        val rowStep = if (this.style == ChannelKind.BROADCAST) 20.5f else 27.0f
        val rowHeight = when (this.style.ordinal) {
            0 -> 23.0f
            5 -> 18.5f
            else -> 25.0f
        }
        // MATTE_LAYERED gets a full-height rail panel with square corners, since 512 is not set
        // and the radius is 0.
        if (this.style == ChannelKind.MATTE_LAYERED) {
            drawRoundedRect(
                cornerRadius, this, canvas,
                0.0f, 0.0f, railWidth - this.dp(4.0f), this.height.toFloat(),
                -15262684, 0.0f, 1280
            )
        }
        for (i in 0 until rowCount) {
            val top = this.dp(rowStart + i.toFloat() * rowStep)
            val bottom = top + this.dp(rowHeight)
            // Ordinals 2 and 3 add no per-row decoration here.
            when (this.style.ordinal) {
                // Mask 1792 (1024 + 512 + 256) fills with the style's corner radius.
                0 -> drawRoundedRect(
                    cornerRadius, this, canvas,
                    this.dp(8.0f), top, railWidth - this.dp(4.0f), bottom,
                    this.accentColor, 0.0f, 1792
                )

                // A 1 dp strip just under the row runs from 4 dp to the right edge.
                1 -> {
                    this.paint.style = Paint.Style.FILL
                    this.paint.color = 352321535
                    canvas.drawRect(
                        this.dp(4.0f),
                        bottom + this.dp(0.5f),
                        right,
                        bottom + this.dp(1.5f),
                        this.paint
                    )
                }

                4 -> {
                    // Accent RGB with alpha forced to 0x9e; the next call outlines the same cell,
                    // mask 512 giving a 0.8 dp stroke at the style's corner radius.
                    val glowTint = this.accentColor and 16777215 or 0x9e000000.toInt()
                    drawRoundedRect(
                        cornerRadius, this, canvas,
                        this.dp(7.0f), top, railWidth - this.dp(4.0f), bottom,
                        glowTint, 0.0f, 1792
                    )
                    drawRoundedRect(
                        cornerRadius, this, canvas,
                        this.dp(7.0f), top, railWidth - this.dp(4.0f), bottom,
                        620756991, 0.0f, 512
                    )
                }

                5 -> {
                    // A filled accent cell with its own 1.5 dp radius, then a 0.7 dp strip under
                    // the row.
                    drawRoundedRect(
                        cornerRadius, this, canvas,
                        this.dp(6.0f), top, railWidth - this.dp(3.0f), bottom,
                        this.accentColor, this.dp(1.5f), 1280
                    )
                    this.paint.style = Paint.Style.FILL
                    this.paint.color = 419430399
                    canvas.drawRect(
                        this.dp(6.0f),
                        bottom + this.dp(0.5f),
                        right,
                        bottom + this.dp(1.2f),
                        this.paint
                    )
                }
            }
            val label = when (i) {
                0 -> "NOVA"
                1 -> "INK"
                2 -> "WAVE"
                else -> "LIVE"
            }
            val resId = this.logoResId
            // With ORIGINAL logos no plate is drawn; otherwise a filled plate is drawn inside the
            // rail cell, inset 2 dp from the row's top and bottom.
            if (resId != null) {
                drawRoundedRect(
                    cornerRadius, this, canvas,
                    this.dp(13.0f), top + this.dp(2.0f), railWidth - this.dp(9.0f), bottom - this.dp(2.0f),
                    resId, 0.0f, 1792
                )
            }
            // Only the third row gets an extra filled block from 18 to 54 dp.
            if (i == 2) {
                drawRoundedRect(
                    cornerRadius, this, canvas,
                    this.dp(18.0f), top + this.dp(3.0f), this.dp(54.0f), bottom - this.dp(3.0f),
                    -16294288, 0.0f, 1792
                )
            }
            this.paint.style = Paint.Style.FILL
            this.paint.color = if (i == 1) -14473943 else -1
            this.paint.textSize = this.dp(if (this.style == ChannelKind.BROADCAST) 9.5f else 11.0f)
            this.paint.textAlign = Paint.Align.CENTER
            // With CENTER alignment the label is centred on x = 36 dp; its baseline sits 12.5 dp
            // (BROADCAST) or 15.5 dp below the row top.
            canvas.drawText(
                label,
                this.dp(36.0f),
                top + this.dp(if (this.style == ChannelKind.BROADCAST) 12.5f else 15.5f),
                this.paint
            )
            // MATTE_LAYERED keeps the RGB of the secondary and tertiary colours but ORs in fixed
            // alpha bytes; other styles use them unchanged.
            val leftTabTint =
                if (this.style == ChannelKind.MATTE_LAYERED) (-1442840576 or (this.secondaryColor and 16777215)) else this.secondaryColor
            val rightTabTint =
                if (this.style == ChannelKind.MATTE_LAYERED) (-872415232 or (this.tertiaryColor and 16777215)) else this.tertiaryColor
            // The first tab stops dividerLeft short of splitX, leaving a gap; row 0 uses the
            // tertiary-based tint, the other rows the secondary-based one.
            drawRoundedRect(
                cornerRadius, this, canvas,
                contentLeft, top, splitX - dividerLeft, bottom,
                if (i == 0) rightTabTint else leftTabTint, 0.0f, 1792
            )
            if (i == 0) {
                val tabHighlight = if (AppearanceHelper.isMatteStyle(this.style)) 1442840575 else this.onAccentColor
                // Row 0 alone is outlined: mask 1536 (1024 + 512) strokes at the style's width and
                // corner radius.
                drawRoundedRect(
                    cornerRadius, this, canvas,
                    contentLeft, top, splitX - dividerLeft, bottom,
                    tabHighlight, 0.0f, 1536
                )
            } else if (this.style == ChannelKind.GLASS) {
                drawRoundedRect(
                    cornerRadius, this, canvas,
                    contentLeft, top, splitX - dividerLeft, bottom,
                    587202559, 0.0f, 512
                )
            }
            drawRoundedRect(
                cornerRadius, this, canvas,
                splitX, top, right, bottom,
                leftTabTint, 0.0f, 1792
            )
            if (this.style == ChannelKind.GLASS) {
                drawRoundedRect(
                    cornerRadius, this, canvas,
                    splitX, top, right, bottom,
                    587202559, 0.0f, 512
                )
            }
        }
        this.paint.style = Paint.Style.FILL
        this.paint.strokeWidth = this.dp(1.0f)
        this.paint.color = this.lineColor
        // A vertical line at railEnd, 4 dp from top and bottom, drawn after the rows so it lies
        // over them.
        canvas.drawLine(railEnd, this.dp(4.0f), railEnd, this.height.toFloat() - this.dp(4.0f), this.paint)
    }

    /**
     * Width is whatever the parent's spec gives; height asks for 92 dp, which resolveSize keeps
     * unless the spec is exact or caps it lower.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        this.setMeasuredDimension(
            android.view.View.MeasureSpec.getSize(widthMeasureSpec),
            android.view.View.resolveSize(this.dp(92.0f).toInt(), heightMeasureSpec)
        )
    }

    companion object {
        /**
         * Flag bits in [mask]: 256 draws filled instead of stroked, 512 uses [defaultRadius]
         * instead of [radius], 1024 picks the stroke width from the current style.
         */
        fun drawRoundedRect(
            defaultRadius: Float, view: ThemePreviewView, canvas: Canvas,
            left: Float, top: Float, right: Float, bottom: Float,
            color: Int, radius: Float, mask: Int
        ) {
            // Each call resets the shared paint's colour, style and width before drawing.
            val isStroke = (mask and 256) == 0
            val actualRadius = if ((mask and 512) != 0) defaultRadius else radius
            // Stroke width in dp is 1.5, 1.4 or 1.1 by style ordinal when 1024 is set, and 0.8
            // otherwise; e.g. 0.8 dp at density 2 is 1.6 px. It has no visible effect on filled
            // shapes.
            val thicknessScale: Float = if ((mask and 1024) != 0) {
                when (view.style.ordinal) {
                    0 -> 1.5f
                    5 -> 1.4f
                    else -> 1.1f
                }
            } else 0.8f
            view.paint.color = color
            view.paint.style = if (isStroke) Paint.Style.STROKE else Paint.Style.FILL
            view.paint.strokeWidth = view.dp(thicknessScale)
            canvas.drawRoundRect(left, top, right, bottom, actualRadius, actualRadius, view.paint)
        }
    }
}
