/*
 * Builds one catalog row in code: a horizontal LinearLayout with a number column, a weighted title
 * and meta column, a badge, a visibility action button and, outside reorder mode, up and down
 * buttons. Views get their fixed look here, and CatalogAdapter fills text, colors and listeners on
 * each bind. The reorderMode flag decides whether the row or the buttons take focus and clicks.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kotlin.SupportUtils

class CatalogViewHolder(
    activity: Context,
    dp: PxConverter,
    reorderMode: Boolean,
    font: Typeface?,
    compact: Boolean,
    t: PaletteColors,
    val row: LinearLayout,
) : RecyclerView.ViewHolder(row) {
    val numberView = TextView(activity).apply {
        textSize = 12f
        setTypeface(font, Typeface.BOLD)
        gravity = Gravity.CENTER
    }
    val titleView = TextView(activity).apply {
        textSize = if (compact) 14f else 14.5f
        setTextColor(Color.WHITE)
        setTypeface(font, Typeface.BOLD)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    val metaView = TextView(activity).apply {
        textSize = 11.5f
        setTextColor(t.mutedText)
        setTypeface(font, Typeface.NORMAL)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    val badgeView = TextView(activity).apply {
        textSize = 10f
        setTypeface(font, Typeface.BOLD)
        setTextColor(t.mutedText)
        background = SupportUtils.createRoundedDrawable(dp, Color.parseColor("#18FFFFFF"), 6, 0, 1)
        setPadding(dp(7), dp(2), dp(7), dp(2))
    }
    val actionButton = TextView(activity).apply {
        textSize = 11.5f
        setTypeface(font, Typeface.BOLD)
        gravity = Gravity.CENTER
        // Reorder mode uses tighter sizes: the action button minimum is dp(28) instead of dp(36),
        // and the row minimum dp(48) instead of dp(54).
        minHeight = dp(if (reorderMode) 28 else 36)
        setPadding(dp(10), dp(4), dp(10), dp(4))
        isClickable = !reorderMode
        // The action button never takes focus, so D-pad focus stays on the row.
        isFocusable = false
    }
    // Up/Down arrows — hidden in reorder mode
    val upButton = TextView(activity).apply {
        text = "▲"
        textSize = 13f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        background = SupportUtils.createRoundedDrawable(dp, t.cellBg, 8, t.border, 1)
        isClickable = true
        // Move buttons are tap targets only; they never take focus.
        isFocusable = false
        visibility = if (reorderMode) View.GONE else View.VISIBLE
    }
    val downButton = TextView(activity).apply {
        text = "▼"
        textSize = 13f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        background = SupportUtils.createRoundedDrawable(dp, t.cellBg, 8, t.border, 1)
        isClickable = true
        isFocusable = false
        visibility = if (reorderMode) View.GONE else View.VISIBLE
    }

    init {
        row.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(if (reorderMode) 48 else 54)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            // Only in reorder mode can the row take D-pad focus and clicks, matching the row
            // listeners the adapter attaches then; it never takes focus in touch mode.
            isFocusable = reorderMode
            isFocusableInTouchMode = false
            isClickable = reorderMode
            // The row is a direct child of the RecyclerView, so it needs
            // RecyclerView.LayoutParams; the bottom margin spaces the rows.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(5)
            }
            addView(numberView, LinearLayout.LayoutParams(dp(30), ViewGroup.LayoutParams.WRAP_CONTENT))
            val textCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(titleView)
                addView(metaView)
            }
            // Zero width with weight 1 lets the text column take all the space the fixed-width
            // views leave, so long titles ellipsize instead of pushing the buttons off.
            addView(textCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(6)
                marginEnd = dp(8)
            })
            addView(badgeView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(6)
            })
            addView(actionButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // With no move buttons after it, the action button needs no end margin.
                marginEnd = if (reorderMode) 0 else dp(6)
            })
            // Move buttons only outside reorder mode
            if (!reorderMode) {
                addView(upButton, LinearLayout.LayoutParams(dp(40), dp(40)).apply {
                    marginEnd = dp(4)
                })
                addView(downButton, LinearLayout.LayoutParams(dp(40), dp(40)))
            }
        }
    }
}
