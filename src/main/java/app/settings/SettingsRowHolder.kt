/*
 * Builds, in code, the two-line row a settings RecyclerView holds. A white title of up to two
 * lines sits over a one-line subtitle, both ellipsized at the end and stacked vertically in the
 * given root.
 */
package app.settings

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.PxConverter
import tv.mitalin.iptv.R

final
class SettingsRowHolder(
    context: Context,
    notFocusable: Boolean,
    px: PxConverter,
    subtitleColor: Int,
    val root: LinearLayout,
) : RecyclerView.ViewHolder(root) {
    val titleView: TextView
    val subtitleView: TextView

    init {
        val title = TextView(context)
        title.setTextSize(15.0f)
        // -1 is the ARGB int 0xFFFFFFFF, opaque white.
        title.setTextColor(-1)
        title.setMaxLines(2)
        val truncateAt = TextUtils.TruncateAt.END
        title.setEllipsize(truncateAt)
        titleView = title
        val subtitle = TextView(context)
        subtitle.setTextSize(11.5f)
        subtitle.setTextColor(subtitleColor)
        subtitle.setMaxLines(1)
        subtitle.setEllipsize(truncateAt)
        subtitle.setPadding(0, px(3), 0, 0)
        subtitleView = subtitle
        root.setOrientation(LinearLayout.VERTICAL)
        root.setGravity(Gravity.CENTER_VERTICAL)
        // notFocusable is inverted into focusability, while the row stays clickable either way.
        root.setFocusable(!notFocusable)
        root.setClickable(true)
        root.setPadding(px(24), px(12), px(20), px(12))
        root.setMinimumHeight(px(52))
        root.setBackgroundResource(R.drawable.bg_field)
        // RecyclerView.LayoutParams are used because the RecyclerView lays out root; the top
        // margin of px(2) puts a gap between rows.
        val params: ViewGroup.MarginLayoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.topMargin = px(2)
        root.setLayoutParams(params)
        // The title is added first, so it sits above the subtitle in the vertical layout.
        root.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(subtitleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
