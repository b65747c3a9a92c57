/*
 * Builds a full-screen loading overlay from an inflated layout: an artwork image, a gradient
 * scrim, and one centered element, which is a logo, a title or the layout's own spinner.
 * onFinishInflate finds the spinner and the two step lines in the layout, then adds the artwork
 * and scrim behind them and the logo and title on top. setMetadata starts Coil loads only when a
 * URL changes, and refreshViews then picks the centered element and starts its fade-in and pulse.
 * show and hide fade the whole overlay. onLayout places the step lines by hand under whichever
 * element is visible, and show needs inflation to have finished because it touches those lines.
 */
package tv.mitalin.iptv.ui.player

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import coil.load

import tv.mitalin.iptv.R

/**
 * VOD loading overlay: artwork behind a gradient scrim, with the show logo or, failing that,
 * the title in the center. When neither is available a spinner is shown instead.
 *
 * Optional step text (two lines) is placed below the centered content.
 */
class VodLoadingOverlay(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    /**
     * Added at index 0 in onFinishInflate, so it sits beneath every other child.
     */
    private val artworkView = ImageView(context).apply {
        tag = "vod_loading_artwork"
        scaleType = ImageView.ScaleType.CENTER_CROP
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    /**
     * Four black stops with rising alpha darken the artwork toward the bottom; added at index 1,
     * just above the artwork.
     */
    private val scrimView = View(context).apply {
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x4D000000, 0x99000000.toInt(), 0xCC000000.toInt(), 0xE6000000.toInt()),
        )
    }
    private val logoView = ImageView(context).apply {
        tag = "vod_loading_logo"
        scaleType = ImageView.ScaleType.FIT_CENTER
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val titleView = TextView(context).apply {
        tag = "vod_loading_title"
        setTextColor(Color.WHITE)
        // 32sp on TV, 30sp elsewhere
        val uiModeManager = context.getSystemService(android.content.Context.UI_MODE_SERVICE) as? UiModeManager
        // The safe cast lets a null UiModeManager fall through to the Leanback and television
        // feature checks; onLayout repeats the same test.
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        textSize = if (isTv) 32f else 30f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    private lateinit var spinner: View
    private lateinit var step: TextView
    private lateinit var subStep: TextView
    /**
     * Blocks refreshViews and onVisibilityChanged until onFinishInflate has set the lateinit views
     * above.
     */
    private var inflated = false
    /**
     * Starts true and becomes false only when hide's fade ends; while it is false, neither logo
     * nor title qualifies, so refreshViews shows the spinner.
     */
    private var overlayActive = true
    /**
     * Set from show's immediate flag; when true the centered element appears at full alpha but
     * still pulses.
     */
    private var skipAnimation = false
    private var currentArtworkUrl: String? = null
    private var currentLogoUrl: String? = null
    /**
     * Set only by the logo load's error callback and cleared when a new logo URL arrives, so the
     * title fallback lasts until the URL changes.
     */
    private var logoLoadFailed = false
    private var pulseAnimator: AnimatorSet? = null

    /**
     * Truncates toward zero: 24dp at density 1.33 gives 31.92, which becomes 31px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    fun setMetadata(artworkUrl: String?, logoUrl: String?, title: String) {
        titleView.text = title

        // Blank URLs become null, so "" and null compare equal below and do not trigger a reload.
        val normalizedArtworkUrl = artworkUrl?.takeIf { it.isNotBlank() }
        val normalizedLogoUrl = logoUrl?.takeIf { it.isNotBlank() }

        if (normalizedArtworkUrl != currentArtworkUrl) {
            currentArtworkUrl = normalizedArtworkUrl
            artworkView.load(normalizedArtworkUrl) {
                crossfade(150)
            }
        }

        if (normalizedLogoUrl != currentLogoUrl) {
            currentLogoUrl = normalizedLogoUrl
            // A new URL gets a fresh chance; while it loads, the logo stays selected, because only
            // a failure deselects it.
            logoLoadFailed = false
            logoView.load(normalizedLogoUrl) {
                crossfade(150)
                // Both callbacks rerun refreshViews; on error the set flag makes refreshViews pick
                // the title or the spinner.
                listener(
                    onSuccess = { _, _ ->
                        refreshViews()
                    },
                    onError = { _, _ ->
                        logoLoadFailed = true
                        refreshViews()
                    },
                )
            }
        }

        refreshViews()
    }

    /**
     * Show the loading overlay.
     *
     * @param showSteps `true` to show the step text lines, `false` to hide them.
     * @param immediate `true` to show instantly (no fade-in).
     */
    fun show(showSteps: Boolean, immediate: Boolean = false) {
        // Cancels a hide fade in progress, so its end action cannot set GONE after this show.
        animate().cancel()
        overlayActive = true
        skipAnimation = immediate
        setBackgroundColor(Color.BLACK)
        artworkView.visibility = VISIBLE
        scrimView.visibility = VISIBLE
        step.visibility = if (showSteps) VISIBLE else GONE
        subStep.visibility = if (showSteps) VISIBLE else GONE
        visibility = VISIBLE
        // Runs after overlayActive and visibility are set, because refreshViews starts animations
        // only when both hold.
        refreshViews()
        if (immediate) {
            alpha = 1f
        } else {
            alpha = 0f
            animate().alpha(1f).setStartDelay(0L).setDuration(250L).start()
        }
    }

    fun hide() {
        animate().cancel()
        stopAnimations()
        // overlayActive stays true during the 200ms fade and is cleared in the end action; an
        // overlay that is already hidden or inactive is just set to GONE.
        if (overlayActive && visibility == VISIBLE) {
            animate().alpha(0f).setDuration(200).withEndAction {
                overlayActive = false
                visibility = GONE
            }.start()
        } else {
            visibility = GONE
        }
    }

    /**
     * Puts alpha and scale back to neutral, so a pulse cancelled mid-cycle cannot leave the logo
     * or title scaled up.
     */
    fun stopAnimations() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        listOf(logoView, titleView).forEach {
            it.animate().cancel()
            it.alpha = 1f
            it.scaleX = 1f
            it.scaleY = 1f
        }
    }

    private fun refreshViews() {
        if (!inflated) return
        // Priority: with a non-blank logo URL and no failure, the logo shows; if the logo failed
        // and the title is "News", the title shows; if the title is also blank, the spinner shows.
        val hasMeaningfulLogo = overlayActive && !currentLogoUrl.isNullOrBlank() && !logoLoadFailed
        val hasMeaningfulTitle = overlayActive && !hasMeaningfulLogo && !titleView.text.isNullOrBlank()

        // The spinner is only a fallback when neither logo nor title can be shown.
        val showSpinner = !hasMeaningfulLogo && !hasMeaningfulTitle
        logoView.visibility = if (hasMeaningfulLogo) VISIBLE else GONE
        titleView.visibility = if (hasMeaningfulTitle) VISIBLE else GONE
        spinner.visibility = if (showSpinner) VISIBLE else GONE

        // Clears any earlier pulse so repeated refreshes do not stack animators on the same view.
        stopAnimations()
        // Skipped while detached or hidden; onAttachedToWindow and show call refreshViews again
        // later.
        if (overlayActive && visibility == VISIBLE && isAttachedToWindow && (hasMeaningfulLogo || hasMeaningfulTitle)) {
            val target = if (hasMeaningfulLogo) logoView else titleView
            if (skipAnimation) {
                target.alpha = 1f
            } else {
                target.alpha = 0f
                target.animate().alpha(1f).setStartDelay(400L).setDuration(700L).start()
            }

            // Each axis grows from 1 to 1.04 over 2s and then reverses, so one full breath takes
            // 4s and repeats until stopAnimations.
            val pulseX = ObjectAnimator.ofFloat(target, "scaleX", 1f, 1.04f).apply {
                duration = 2000L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }
            val pulseY = ObjectAnimator.ofFloat(target, "scaleY", 1f, 1.04f).apply {
                duration = 2000L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }
            pulseAnimator = AnimatorSet().apply {
                playTogether(pulseX, pulseY)
                start()
            }
        }

        // Makes onLayout place the step lines again, under the newly chosen element.
        requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshViews()
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        animate().cancel()
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The inflated layout must contain these three ids; findViewById throws here if a step
        // TextView is missing.
        spinner = findViewById(R.id.spinner_loading)
        step = findViewById(R.id.step_message)
        subStep = findViewById(R.id.step_detail)
        inflated = true

        // Fixed indexes 0 and 1 put the artwork and scrim behind the XML children, while the logo
        // and title are appended on top.
        addView(artworkView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(scrimView, 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            logoView,
            LayoutParams(
                dp(320),
                dp(180),
                Gravity.CENTER,
            ),
        )
        addView(
            titleView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ).also {
                it.setMargins(dp(24), 0, dp(24), 0)
            },
        )

        // Spinner — 54dp, centered
        spinner.layoutParams = LayoutParams(dp(54), dp(54), Gravity.CENTER)

        // Step text styling
        listOf(step, subStep).forEach { tv ->
            tv.gravity = Gravity.CENTER
            // The FrameLayout uses these params only for measuring, since onLayout then places
            // both lines itself.
            tv.maxLines = 2
            tv.setTextColor(0xB8FFFFFF.toInt())
            tv.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            ).also {
                it.marginStart = dp(24)
                it.marginEnd = dp(24)
            }
        }

        refreshViews()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // onLayout can run before onFinishInflate has set step.
        if (!::step.isInitialized) return
        // Position step text below the item that's visible: logoView, titleView or spinner.
        val anchor = when {
            logoView.visibility == VISIBLE -> logoView
            titleView.visibility == VISIBLE -> titleView
            else -> spinner
        }
        // 74dp below the screen center on TV, 16dp below the anchor elsewhere.
        val uiModeManager = context.getSystemService(android.content.Context.UI_MODE_SERVICE) as? UiModeManager
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        // On TV with a 1080px height at density 2, step's top is 540 + 148 = 688px; elsewhere, an
        // anchor bottom of 600px gives 632px.
        val baseTop = if (isTv) height / 2 else anchor.bottom
        val baseMargin = if (isTv) 74 else 16
        step.layout(dp(24), baseTop + dp(baseMargin), (width - dp(24)), (baseTop + dp(baseMargin) + step.measuredHeight))
        // subStep sits 6dp under step, with the same 24dp side insets.
        subStep.layout(dp(24), step.bottom + dp(6), (width - dp(24)), step.bottom + dp(6) + subStep.measuredHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // With w=400px and h=600px at density 2, the logo is min(640, 304)=304 wide and min(360,
        // 240)=240 tall.
        val availableWidth = (w - dp(48)).coerceAtLeast(0)
        val logoWidth = minOf(dp(320), availableWidth)
        val logoHeight = minOf(
            dp(180),
            (h * 0.4f).toInt(),
        )
        // Replaces the fixed 320×180dp params set in onFinishInflate, so a small screen cannot
        // overflow the logo.
        logoView.layoutParams = LayoutParams(logoWidth, logoHeight, Gravity.CENTER)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!inflated) return
        // Only stops animations; becoming visible again restarts nothing until show or setMetadata
        // calls refreshViews.
        if (visibility != VISIBLE) stopAnimations()
    }
}
