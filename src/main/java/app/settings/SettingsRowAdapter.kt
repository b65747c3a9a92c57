/*
 * Builds the rows of a settings list in code, with no XML layouts: section headers, tappable
 * action rows, and toggle rows with arrow buttons and a switch. getItemViewType maps each
 * SettingsItem to 0, 1 or 2, and onCreateViewHolder builds the matching view tree and holder.
 * onBindViewHolder casts the holder back by the item's type and fills in text, visibility and
 * listeners. Sizes pass through dpScaler, and readOnly decides whether action and toggle rows can
 * take focus.
 */
package app.settings

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.KeyEventListener
import app.addon.ui.RemoteKeyListener
import app.cast.TargetClickDispatcher
import app.search.ClickDispatcher
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AppUiTranslator
import java.util.Locale

/**
 * Holds the current item list and a context for building views; dpScaler turns dp numbers into
 * pixel sizes. items is a plain var with no setter, so assigning it redraws nothing until the
 * adapter is notified.
 */
class SettingsRowAdapter(
    val context: Context,
    val readOnly: Boolean,
    val dpScaler: DpScaleFunction,
    val onRefresh: () -> Any?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every entry must be a Header, Action or Toggle, or getItemViewType throws.
     */
    var items: List<SettingsItem> = emptyList()

    override fun getItemCount(): Int {
        return items.size
    }

    // 0 = section header, 1 = action row, 2 = toggle row
    override fun getItemViewType(i: Int): Int {
        val item = items[i]
        if (item is Header) {
            return 0
        }
        if (item is Action) {
            return 1
        }
        if (item !is Toggle) {
            // Any other SettingsItem type fails here, before a holder is created.
            throw NoWhenBranchMatchedException()
        }
        return 2
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val item = items[i]
        if (item is Header) {
            // The cast holds because onCreateViewHolder returns a LabelViewHolder for type 0, the
            // type getItemViewType gives a Header. The other two casts rely on the same pairing.
            val labelHolder = holder as LabelViewHolder
            val title = item.title
            // Header titles are translated first and then upper-cased with Locale.ROOT. The result
            // therefore does not follow the device language's own case rules, such as Turkish
            // dotted i.
            val text = AppUiTranslator.translateText(context, title).uppercase(Locale.ROOT)
            labelHolder.label.setText(text);
            return
        }
        if (item is Action) {
            val rowHolder = holder as SourceRowViewHolder
            val action = item
            // Action titles and subtitles are translated; the toggle titles and subtitles below
            // are set as given.
            val text = AppUiTranslator.translateText(context, action.title)
            rowHolder.titleView.setText(text)
            val subtitleView = rowHolder.subtitleView
            val subtitle = action.subtitle
            // Holders are recycled, so visibility is set on both paths. A null or blank subtitle collapses the line.
            if (subtitle != null && !subtitle.isBlank()) {
                subtitleView.setText(AppUiTranslator.translateText(context, subtitle))
                subtitleView.setVisibility(View.VISIBLE)
            } else {
                subtitleView.setVisibility(View.GONE)
            }
            // Listeners are set anew on every bind, so a recycled row acts on its current item,
            // not the one it showed before.
            val clickListener = TargetClickDispatcher(21, item)
            val container = rowHolder.container
            container.setOnClickListener(clickListener)
            container.setOnKeyListener(KeyEventListener(7, this))
            return
        }
        if (item is Toggle) {
            val toggleHolder = holder as ToggleViewHolder
            val toggleItem = item
            toggleHolder.titleView.setText(toggleItem.title)
            val subtitleView = toggleHolder.subtitleView
            val subtitle = toggleItem.subtitle
            if (subtitle != null && !subtitle.isBlank()) {
                subtitleView.setText(subtitle)
                subtitleView.setVisibility(View.VISIBLE)
            } else {
                subtitleView.setVisibility(View.GONE)
            }
            toggleHolder.switchView.setChecked(toggleItem.checked)
            val down = toggleHolder.downButton
            val up = toggleHolder.upButton
            // The arrows are created GONE and shown here for every toggle row; nothing in this
            // adapter hides them again.
            up.setVisibility(View.VISIBLE)
            down.setVisibility(View.VISIBLE)
            // up gets case 0 and down gets case 1 of the same listener type, both tied to this
            // toggle item.
            up.setOnClickListener(AdjustClickListener(toggleItem, 0))
            down.setOnClickListener(AdjustClickListener(toggleItem, 1))
            // The whole row handles the click, since the switch itself is neither focusable nor
            // clickable.
            val click = ClickDispatcher(toggleItem, 16, toggleHolder)
            val container = toggleHolder.container
            container.setOnClickListener(click)
            container.setOnKeyListener(RemoteKeyListener(toggleItem, 14, this))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // Type 0 builds a header, 1 an action row, and any other number a toggle row.
        if (i != 0) {
            if (i != 1) {
                val layout = LinearLayout(context)
                layout.setOrientation(LinearLayout.HORIZONTAL)
                layout.setGravity(Gravity.CENTER_VERTICAL)
                // With readOnly set, the row cannot take D-pad focus but still accepts clicks.
                layout.setFocusable(!readOnly)
                layout.setClickable(true)
                // toInt() truncates dpScaler results; for example, a scaled 136.5 becomes 136.
                layout.setMinimumHeight(dpScaler.invoke(52).toInt())
                layout.setPadding(
                    dpScaler.invoke(16).toInt(), dpScaler.invoke(10).toInt(),
                    dpScaler.invoke(16).toInt(), dpScaler.invoke(10).toInt()
                )
                layout.setBackgroundResource(R.drawable.row_bg)
                // RecyclerView.LayoutParams extends MarginLayoutParams, so the bottom margin set
                // next spaces the rows apart.
                val params: ViewGroup.MarginLayoutParams =
                    RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.bottomMargin = dpScaler.invoke(4).toInt()
                layout.setLayoutParams(params)
                val textColumn = LinearLayout(context)
                textColumn.setOrientation(LinearLayout.VERTICAL)
                // Zero width with weight 1 lets the text column take all the width the arrows and
                // switch leave, which pushes them to the row's end.
                val columnParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                columnParams.setMarginEnd(dpScaler.invoke(10).toInt())
                textColumn.setLayoutParams(columnParams)
                val title = TextView(context)
                title.setTextSize(15.0f)
                // -1 is the ARGB int 0xFFFFFFFF, opaque white.
                title.setTextColor(-1)
                title.setMaxLines(1)
                val end = TextUtils.TruncateAt.END
                title.setEllipsize(end)
                val subtitle = TextView(context)
                subtitle.setTextSize(11.5f)
                subtitle.setTextColor(Color.parseColor("#9CA3AF"))
                subtitle.setMaxLines(1)
                subtitle.setEllipsize(end)
                // Hidden until a bind supplies a non-blank subtitle.
                subtitle.setVisibility(View.GONE)
                textColumn.addView(title)
                textColumn.addView(subtitle)
                layout.addView(textColumn)
                val up = TextView(context)
                up.setText("↑")
                up.setTextSize(14.0f)
                up.setTextColor(Color.parseColor("#00E5FF"))
                up.setGravity(Gravity.CENTER)
                // The arrows stay out of the focus order, so D-pad focus remains on the row
                // container; they respond to clicks.
                up.setFocusable(false)
                up.setClickable(true)
                up.setPadding(
                    dpScaler.invoke(8).toInt(), dpScaler.invoke(4).toInt(),
                    dpScaler.invoke(8).toInt(), dpScaler.invoke(4).toInt()
                )
                up.setVisibility(View.GONE)
                val down = TextView(context)
                down.setText("↓")
                down.setTextSize(14.0f)
                down.setTextColor(Color.parseColor("#00E5FF"))
                down.setGravity(Gravity.CENTER)
                down.setFocusable(false)
                down.setClickable(true)
                down.setPadding(
                    dpScaler.invoke(8).toInt(), dpScaler.invoke(4).toInt(),
                    dpScaler.invoke(8).toInt(), dpScaler.invoke(4).toInt()
                )
                down.setVisibility(View.GONE)
                layout.addView(up)
                layout.addView(down)
                val toggle = Switch(context)
                toggle.setFocusable(false)
                toggle.setClickable(false)
                layout.addView(toggle)
                return ToggleViewHolder(layout, title, subtitle, up, down, toggle)
            }
            val layout = LinearLayout(context)
            // Vertical, so the title stacks above the subtitle.
            layout.setOrientation(LinearLayout.VERTICAL)
            layout.setGravity(Gravity.CENTER_VERTICAL)
            layout.setFocusable(!readOnly)
            layout.setClickable(true)
            layout.setMinimumHeight(dpScaler.invoke(52).toInt())
            layout.setPadding(
                dpScaler.invoke(16).toInt(), dpScaler.invoke(10).toInt(),
                dpScaler.invoke(16).toInt(), dpScaler.invoke(10).toInt()
            )
            layout.setBackgroundResource(R.drawable.row_bg)
            val params: ViewGroup.MarginLayoutParams =
                RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = dpScaler.invoke(4).toInt()
            layout.setLayoutParams(params)
            val title = TextView(context)
            title.setTextSize(15.0f)
            title.setTextColor(-1)
            title.setMaxLines(1)
            val end = TextUtils.TruncateAt.END
            title.setEllipsize(end)
            val subtitle = TextView(context)
            subtitle.setTextSize(12.0f)
            subtitle.setTextColor(Color.parseColor("#9CA3AF"))
            // Action subtitles get up to two lines, while toggle subtitles get one.
            subtitle.setMaxLines(2)
            subtitle.setEllipsize(end)
            subtitle.setPadding(0, dpScaler.invoke(2).toInt(), 0, 0)
            layout.addView(title)
            layout.addView(subtitle)
            return SourceRowViewHolder(layout, title, subtitle)
        }
        // Headers are plain TextViews with no focus or click settings and no row background.
        val view = TextView(context)
        view.setTextSize(11.5f)
        view.setTextColor(Color.parseColor("#00E5FF"))
        view.setTypeface(null, Typeface.BOLD)
        view.setPadding(
            dpScaler.invoke(12).toInt(), dpScaler.invoke(14).toInt(),
            dpScaler.invoke(12).toInt(), dpScaler.invoke(6).toInt()
        )
        view.setLayoutParams(RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return LabelViewHolder(view)
    }

}
