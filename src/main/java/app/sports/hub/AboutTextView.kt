/*
 * A focusable, clickable text view for a team bio that shows at most three lines and, when the bio
 * overflows, ends it with a bold "… see more" suffix in the stroke color; a click runs onOpen.
 * updateText measures candidates with fitsInLines against the current width and binary-searches
 * the prefix length given to truncatedText. onSizeChanged reruns this whenever the width changes.
 * The background switches between two createBackground drawables by focus state.
 */
package app.sports.hub

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Layout
import android.text.SpannableString
import android.text.StaticLayout
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class AboutTextView(
    activity: SportsHubActivity,
    private val strokeColor: Int,
    private val onOpen: () -> Unit
) : TextView(activity) {
    /**
     * Plain property, so assigning it does not change what is shown; updateText must run
     * afterwards.
     */
    var fullText: String = ""

    init {
        id = View.generateViewId()
        tag = "sports_team_about"
        // 11.5 on a television (UI mode or leanback/television feature), else 13.
        textSize = if (
            activity.getSystemService(Context.UI_MODE_SERVICE).let { it as? UiModeManager }
                ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            activity.packageManager.hasSystemFeature("android.software.leanback") ||
            activity.packageManager.hasSystemFeature("android.hardware.type.television")
        ) 11.5f else 13f
        setTextColor(Color.rgb(203, 213, 225))
        includeFontPadding = false
        // Matches the three-line limit in fitsInLines, so a fitted candidate is never cut again by
        // the view itself.
        maxLines = 3
        breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
        isFocusable = true
        isClickable = true
        // 5dp inset around the text.
        val inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, activity.resources.displayMetrics).toInt()
        setPadding(inset, inset, inset, inset)
        // StateListDrawable uses the first matching state, and the empty set matches everything,
        // so the focused state must be added first.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), createBackground(activity, this@AboutTextView, true))
            addState(intArrayOf(), createBackground(activity, this@AboutTextView, false))
        }
        setOnClickListener { onOpen() }
    }

    /** Shows the full bio, or the longest prefix that fits three lines with a "see more" suffix. */
    fun updateText() {
        val availableWidth = width - paddingLeft - paddingRight
        // Before layout the width is 0, so the full text is shown and onSizeChanged fits it once
        // the view is measured.
        if (availableWidth <= 0) {
            text = fullText
            return
        }
        if (fitsInLines(this, availableWidth, fullText)) {
            text = fullText
            return
        }
        // Binary search for the longest prefix whose truncated text still fits; low ends at 0 if
        // none does, leaving only the suffix.
        var low = 0
        var high = fullText.length
        while (low < high) {
            // Rounding up guarantees progress: with low=0 and high=1, mid=1, so low becomes 1 or
            // high becomes 0.
            val mid = (low + high + 1) / 2
            if (fitsInLines(this, availableWidth, truncatedText(this, mid))) low = mid else high = mid - 1
        }
        text = truncatedText(this, low)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only width affects wrapping, so height-only changes skip the refit.
        if (w != oldw) updateText()
    }

    companion object {
        fun createBackground(activity: SportsHubActivity, view: AboutTextView, focused: Boolean): GradientDrawable {
            return GradientDrawable().apply {
                cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, activity.resources.displayMetrics).toInt().toFloat()
                setColor(if (focused) Color.argb(100, 39, 53, 72) else Color.TRANSPARENT)
                setStroke(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, activity.resources.displayMetrics).toInt(),
                    if (focused) view.strokeColor else Color.TRANSPARENT
                )
            }
        }
        fun truncatedText(view: AboutTextView, count: Int): SpannableString {
            // Negative counts become 0, and trim keeps the suffix right after the last word.
            val bio = view.fullText.take(count.coerceAtLeast(0)).trim()
            val lastCharacter = bio.lastOrNull()
            val safeBio = when {
                lastCharacter == null -> bio
                // Drops a lone high surrogate left when the cut splits a surrogate pair.
                lastCharacter.isHighSurrogate() -> bio.dropLast(1)
                else -> bio
            }
            return SpannableString("$safeBio… see more").apply {
                // The span runs from the end of the bio to the end, covering the ellipsis and "see
                // more".
                setSpan(ForegroundColorSpan(view.strokeColor), safeBio.length, length, 0)
                setSpan(StyleSpan(Typeface.BOLD), safeBio.length, length, 0)
            }
        }

        fun fitsInLines(view: AboutTextView, availableWidth: Int, candidate: CharSequence): Boolean {
            // Uses the view's paint, break strategy, hyphenation and no extra padding, so the line
            // count matches what the view draws.
            return StaticLayout.Builder.obtain(candidate, 0, candidate.length, view.paint, availableWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .build()
                .lineCount <= 3
        }
    }
}
