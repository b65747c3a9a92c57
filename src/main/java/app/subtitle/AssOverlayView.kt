/*
 * Draws one subtitle bitmap over video, or a warning line when subtitles fail. updateFrame checks
 * a packed int array, copies it into a reusable bitmap and records where it sits in the video's
 * coordinate space. onDraw scales that rectangle to the view's size. onSizeChanged publishes the
 * view size through viewport.
 */
package app.subtitle

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import app.host.HostActivity
import java.util.concurrent.atomic.AtomicReference

class AssOverlayView(context: HostActivity) : View(context) {

    private var x = 0
    private var y = 0
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Each size change stores a new array, so a reader never sees a width from one size paired
     * with a height from another.
     */
    val viewport = AtomicReference(intArrayOf(0, 0))
    private var frameWidth = 0
    private var frameHeight = 0
    private var videoWidth = 1
    private var videoHeight = 1
    private val bounds = Rect()
    private var bitmap: Bitmap? = null
    private var showWarning = false

    init {
        setFocusable(false)
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
    }

    /** The newest subtitle request failed: the frame goes and the warning text shows. */
    fun showLoadMessage() {
        bitmap = null
        frameWidth = 0
        frameHeight = 0
        showWarning = true
        invalidate()
    }

    // pixels holds x, y, width and height followed by the ARGB data.
    fun updateFrame(targetWidth: Int, targetHeight: Int, pixels: IntArray?) {
        showWarning = false
        if (pixels == null) {
            bitmap = null
            frameWidth = 0
            frameHeight = 0
            invalidate()
            return
        }
        // Arrays shorter than the header are ignored, and the previous frame stays on screen.
        if (pixels.size < 4) return
        val frameWidth = pixels[2]
        val frameHeight = pixels[3]
        // An empty frame hides the subtitle but keeps the bitmap for later reuse.
        if (frameWidth == 0 || frameHeight == 0) {
            this.frameWidth = 0
            this.frameHeight = 0
            invalidate()
            return
        }
        // A frame larger than 1920x1080, or whose length does not match its header, is dropped
        // silently, and the previous frame stays.
        if (frameWidth !in 1..1920 || frameHeight !in 1..1080 || pixels.size != 4 + frameWidth * frameHeight) return
        try {
            val current = bitmap
            // A bitmap that is large enough is reused. Otherwise each side is rounded up to a
            // multiple of 64 and capped, so 300x100 gets 320x128, and a height of 1080 rounds to
            // 1088 and is capped back to 1080.
            if (current == null || current.width < frameWidth || current.height < frameHeight) {
                val width = (frameWidth + 63) / 64 * 64
                val height = (frameHeight + 63) / 64 * 64
                bitmap = Bitmap.createBitmap(
                    if (width > 1920) 1920 else width,
                    if (height > 1080) 1080 else height,
                    Bitmap.Config.ARGB_8888,
                )
            }
            // Copies from offset 4, past the header, with stride frameWidth into the top-left
            // corner; bounds later selects only that region, since the bitmap may be larger.
            bitmap!!.setPixels(pixels, 4, frameWidth, 0, 0, frameWidth, frameHeight)
        } catch (e: OutOfMemoryError) {
            bitmap = null
            this.frameWidth = 0
            this.frameHeight = 0
            showWarning = true
            invalidate()
            return
        }
        this.frameWidth = frameWidth
        this.frameHeight = frameHeight
        bounds.set(0, 0, frameWidth, frameHeight)
        // x and y are positions in the space given by targetWidth and targetHeight, which onDraw
        // scales to the view.
        x = pixels[0]
        y = pixels[1]
        videoWidth = targetWidth
        videoHeight = targetHeight
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The warning sits 16 px from the left and 24 px above the bottom; its text size follows
        // the user's font scale.
        if (showWarning) {
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFDDDDDD.toInt()
                textSize = 16f * resources.displayMetrics.scaledDensity
            }
            canvas.drawText(
                "Advanced subtitles unavailable. Use standard subtitles.",
                16f,
                height - 24f,
                text
            )
        }
        if (frameWidth <= 0 || frameHeight <= 0) return

        val output = bitmap ?: return
        // Example: a 1920x1080 view over a 960x540 video gives a scale of 2, so a frame at x=100
        // that is 300 wide is drawn from 200 to 800.
        val scaleX = width.toFloat() / videoWidth.toFloat()
        val scaleY = height.toFloat() / videoHeight.toFloat()
        val target = RectF(
            x.toFloat() * scaleX,
            y.toFloat() * scaleY,
            (x + frameWidth).toFloat() * scaleX,
            (y + frameHeight).toFloat() * scaleY,
        )
        canvas.drawBitmap(output, bounds, target, paint)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        viewport.set(intArrayOf(width, height))
    }
}
