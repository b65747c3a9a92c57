/*
 * Turns a rail's options into chip views. The rail owns the data: it gives the count, builds each
 * item at bind time, and supplies the dp sizes, the colours and the final padding. Every per-item
 * style and listener is set on bind, so a recycled chip keeps nothing from its last position.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.KeyNavListener
import app.ui.ClickListener
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * The items of a [SportsRailView]: one chip per option with its icon and label. The selected
 * chip is filled, the focused one outlined; a click runs the option, a long press the rail's
 * long-press callbacks, and left/right move along the rail.
 */
class ChannelRowAdapter(
    private val rail: SportsRailView,
    private val activity: SportsHubActivity,
) : RecyclerView.Adapter<TitleViewHolder>() {
    /**
     * The count is read live from the rail, so the adapter must be notified after the options
     * change before a different count shows.
     */
    override fun getItemCount(): Int = rail.options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder =
        TitleViewHolder(TextView(activity).apply {
            isFocusable = true
            isClickable = true
            gravity = Gravity.CENTER
            maxLines = 1
            textSize = 12.5f
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

    override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
        val item = rail.buildItem(position)
        val view = holder.titleView
        view.text = item.cleanLabel
        // The full title is what gets spoken, since cleanLabel can be empty.
        view.contentDescription = item.title
        view.typeface = if (item.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        view.setTextColor(if (item.isSelected) Color.WHITE else Color.rgb(203, 213, 225))
        val icon = item.iconKey?.let { SportsIcons.createSportDrawable(activity, it, if (item.isIconOnly) 19 else 18, Color.WHITE) }
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        // The gap is only added between an icon and a non-empty label, so an icon-only chip gets
        // 0.
        view.compoundDrawablePadding = if (icon != null && item.cleanLabel.isNotEmpty()) rail.dp(6) else 0
        // This uses the view's current focus because a recycled view can already hold focus when
        // it is rebound.
        view.background = chipBackground(item.isSelected, view.hasFocus())
        // The listener is replaced on each bind, so it uses this item's isSelected and not a
        // previous item's.
        view.setOnFocusChangeListener { v, hasFocus -> v.background = chipBackground(item.isSelected, hasFocus) }
        view.setOnClickListener(ClickListener(rail, position, item.action, 5))
        view.setOnLongClickListener(ClickHandler(rail, position, item.title, 0))
        view.setOnKeyListener(KeyNavListener(position, rail, 6))
        rail.applyItemPadding(holder, position, item)
    }

    /**
     * A selected chip is filled with selectedColor whether or not it is focused. An unselected
     * chip is filled with idleColor only while focused, and is transparent otherwise. Focus alone
     * adds the 2dp highlight stroke. For example, a chip that is selected and focused gets
     * selectedColor plus the stroke.
     */
    private fun chipBackground(selected: Boolean, focused: Boolean) = GradientDrawable().apply {
        cornerRadius = rail.dp(18).toFloat()
        setColor(if (selected) rail.selectedColor else if (focused) rail.idleColor else Color.TRANSPARENT)
        if (focused) setStroke(rail.dp(2), rail.highlightColor)
    }
}
