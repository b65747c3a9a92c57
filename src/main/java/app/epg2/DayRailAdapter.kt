/*
 * Shows the guide's vertical rail of days and styles each row as focused, selected or plain.
 * Clicking or focusing a row calls selectDay, which scrolls the rail and requests focus after the
 * next animation frame. Confirming a row with centre or enter calls selectProgramme, which records
 * the selection and moves the programme list to that day's first programme. The days setter and
 * selectDay share the generation counter, so focus requests queued before a newer selection or a
 * new list are dropped.
 */
package app.epg2

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.KeyEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

class DayRailAdapter(val host: EpgGuideDialog) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replacing the list bumps generation so that selectDay callbacks already posted do nothing,
     * resets the selection to the first day and rebinds every row.
     */
    var days: List<DayEntry> = emptyList()
        set(value) {
            generation++
            field = value
            selectedIndex = 0
            notifyDataSetChanged()
        }

    /**
     * Token checked inside the callback that selectDay posts; any later increment cancels earlier
     * callbacks.
     */
    var generation = 0
    var selectedIndex = 0

    override fun getItemCount(): Int = days.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ctx = host.activity
        val root = FrameLayout(ctx)
        RecyclerView.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, host.dpToPx(56)).also {
            it.marginStart = host.dpToPx(6); it.marginEnd = host.dpToPx(6); it.topMargin = host.dpToPx(3); it.bottomMargin = host.dpToPx(3); root.layoutParams = it
        }
        root.isFocusable = true
        // Focusable in touch mode only on TV devices
        val uiModeManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The TV check passes on a television UI mode or on either the leanback or the television
        // feature.
        root.isFocusableInTouchMode = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            ctx.packageManager.let {
                it.hasSystemFeature("android.software.leanback") || it.hasSystemFeature("android.hardware.type.television")
            }
        root.setBackgroundResource(R.drawable.bg_field)
        val label = TextView(ctx).apply { textSize = 12.5f; gravity = Gravity.CENTER; maxLines = 2; setLineSpacing(host.dpToPx(1).toFloat(), 1f) }
        root.addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        return ChannelHeaderHolder(root, label)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ChannelHeaderHolder
        val item = days[position]
        val selected = position == selectedIndex
        holder.label.text = item.label
        holder.container.isSelected = selected
        val focused = holder.container.hasFocus()
        // Colour precedence is focused, then selected, then normal; the text is bold when the row
        // is either focused or selected.
        holder.label.setTextColor(if (focused) Color.WHITE else if (selected) Color.parseColor("#38BDF8") else Color.parseColor("#CBD5E1"))
        holder.label.setTypeface(null, if (selected || focused) Typeface.BOLD else Typeface.NORMAL)
        // The position is read when the click happens, not when the row is bound; selectDay
        // ignores RecyclerView's no-position value because it falls outside days.
        holder.container.setOnClickListener { selectDay(holder.bindingAdapterPosition) }
        
        // Focus changes do not rebind, so the same look is recomputed here; gaining focus only
        // scrolls and focuses through selectDay and leaves selectedIndex unchanged.
        holder.container.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            holder.container.isSelected = holder.bindingAdapterPosition == selectedIndex
            holder.label.setTextColor(if (hasFocus) Color.WHITE else if (holder.bindingAdapterPosition == selectedIndex) Color.parseColor("#38BDF8") else Color.parseColor("#CBD5E1"))
            holder.label.setTypeface(null, if (holder.bindingAdapterPosition == selectedIndex || hasFocus) Typeface.BOLD else Typeface.NORMAL)
            if (hasFocus) {
                selectDay(holder.bindingAdapterPosition)
                host.pulseFocus(holder.container)
            }
        }
        // Only key-down events are handled, and other keys return false so normal D-pad navigation
        // continues.
        holder.container.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                val pos = holder.bindingAdapterPosition
                v.playSoundEffect(SoundEffectConstants.CLICK); days.getOrNull(pos)?.let { selectProgramme(pos, it, true) }; true
            } else false
        }
    }

    fun selectDay(index: Int) {
        if (index !in days.indices) return
        host.activeList = host.dayRailList
        val token = ++generation
        host.scrollToCentre(host.dayRailList, index)
        // Waiting a frame lets the scroll lay out the row first; if the row still has no view
        // holder, no focus is requested.
        host.dayRailList.postOnAnimation { 
            if (token == generation) host.dayRailList.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() 
        }
    }

    fun selectProgramme(index: Int, day: DayEntry, keepFocus: Boolean) {
        val previous = selectedIndex
        selectedIndex = index
        // Only the old and new rows are rebound; the old one is skipped when it is out of range or
        // is the same row.
        if (previous in days.indices && previous != index) notifyItemChanged(previous)
        notifyItemChanged(index)
        // Clamps into the programme list: firstProgrammeIndex 40 with 25 items gives 24, and with
        // no items the range is 0..0, so getOrNull below finds nothing to select.
        val safeIndex = day.firstProgrammeIndex.coerceIn(0, (host.programmeAdapter.items.size - 1).coerceAtLeast(0))
        // Remember the programme position for the current channel
        host.channels.getOrNull(host.selectedChannelIndex)?.let {
            host.programmeIndexByKey[Pair(it.playlistId, it.streamId)] = safeIndex
        }
        host.programmeAdapter.items.getOrNull(safeIndex)?.programme?.let(host::selectProgramme)
        host.scrollToCentre(host.programmeList, safeIndex)
        // The scroll above happens either way; keepFocus also moves the programme list's own
        // selection.
        if (keepFocus) host.programmeAdapter.selectPosition(safeIndex)
    }
}
