/*
 * Keeps one View.OnFocusChangeListener type for several screens, where kind picks the branch and
 * the owner, first and second slots are cast to different types in each branch. So a caller must
 * pass exactly the types its kind expects, or the cast throws ClassCastException. Kind 3 rebinds a
 * row in an EPG dialog's programme or channel list and records the focused position. Kinds 4 to 6
 * hand off to SportsHubActivity helpers. Every other value widens or narrows a VOD rail depending
 * on whether any rail item holds focus. State written back to the owners includes
 * adapter.focusedPosition, activity.lastFocusedKey and activity.lastRailFocusId.
 */
package app.addon.ui

import android.graphics.Color
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.epg2.EpgGuideDialog
import app.epg2.ChannelListAdapter
import app.epg2.ProgrammeViewHolder
import app.sports.hub.HubItem
import app.sports.hub.HubItemViewHolder
import app.ui.UiTask
import app.vod.RailStyle
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/** Focus listener shared by several screens; [kind] selects the behaviour. */
class FocusDispatcher(
    val owner: Any,
    val first: Any,
    val second: Any,
    val kind: Int
) : View.OnFocusChangeListener {

    /**
     * The suppression covers the else branch, where the casts to List<Int> and LinkedHashMap<Int,
     * RailStyle> cannot be checked at runtime because generic types are erased.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Values 3 to 6 have their own branches, and every other value, including 0 or negative
        // numbers, falls through to the VOD rail branch.
        when (kind) {
            3 -> {
                val adapter = owner as ChannelListAdapter
                val dialog = first as EpgGuideDialog
                val holder = second as ProgrammeViewHolder
                val programmeList = dialog.programmeList
                val list = adapter.recyclerView
                // An identity comparison decides which list the adapter is attached to. If it is
                // neither list, nothing is rebound, but the focus bookkeeping below still runs.
                if (list === programmeList) {
                    // bindingAdapterPosition is -1 while an adapter update is pending, and
                    // getOrNull(-1) returns null, so no rebind happens then.
                    val position = holder.bindingAdapterPosition
                    val item = adapter.items.getOrNull(position)
                    if (item != null) {
                        val programme = item.programme
                        if (programme != null) {
                            adapter.bindProgrammeRow(holder, programme)
                        }
                    }
                } else if (list === dialog.channelList) {
                    val position = holder.bindingAdapterPosition
                    // The channel branch bounds-checks against dialog.channels, not adapter.items,
                    // so the two lists can differ in length without an index error here.
                    if (position >= 0 && position < dialog.channels.size) {
                        adapter.bindChannelRow(holder, position)
                    }
                }
                // Rebinding above runs on both focus gain and loss, but the position is recorded
                // and the task is posted only when focus is gained.
                if (hasFocus) {
                    val position = holder.bindingAdapterPosition
                    val item = adapter.items.getOrNull(position)
                    if (item != null) {
                        adapter.focusedPosition = position
                        // View.post queues the task on the UI thread, so it runs after the current
                        // focus dispatch has finished, not inside it.
                        list.post(UiTask(dialog, adapter, holder, position, item, 2))
                    }
                }
            }
            4 -> {
                val activity = owner as SportsHubActivity
                val chosen = first as SportsLeague
                val row = second as LinearLayout
                SportsHubActivity.onLeagueFocusChanged(activity, chosen, row)
            }
            5 -> {
                val activity = owner as SportsHubActivity
                val event = first as SportsEvent
                val content = second as LinearLayout
                // The background is reassigned on both gain and loss, which lets the row fall back
                // to its unfocused look.
                view.background = SportsHubActivity.eventBackground(
                    activity,
                    hasFocus
                )
                if (hasFocus) {
                    SportsHubActivity.ensureVisible(content)
                }
            }
            6 -> {
                val holder = owner as HubItemViewHolder
                val activity = first as SportsHubActivity
                val item = second as HubItem
                val drawable = SportsHubActivity.focusBackground(activity, activity.accentColor, hasFocus, 14, 8)
                holder.card.background = drawable
                if (hasFocus) {
                    // The key is stored only on gain and is not cleared on loss, so it keeps the
                    // last item that held focus.
                    activity.lastFocusedKey = SportsHubActivity.keyOf(item)
                }
            }
            else -> {
                val activity = owner as VodBrowseActivity
                val railItems = first as List<Int>
                val styles = second as LinkedHashMap<Int, RailStyle>
                // The rail is skipped for an activity that is finishing or destroyed, so no views
                // are changed after teardown has begun.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (activity.railContainer.isAttachedToWindow) {
                        // The rail expands while one of its items holds focus
                        val focused = railItems.firstOrNull { activity.findViewById<View>(it).hasFocus() }
                        // Focus moving between two rail items keeps the rail expanded. It
                        // collapses only when the rail item list has no focused item at callback
                        // time.
                        val expanded = focused != null
                        if (focused != null) {
                            // On collapse this id keeps its previous value, so it still names the
                            // last rail item that held focus.
                            activity.lastRailFocusId = focused
                        }
                        val transition = ChangeBounds()
                        transition.duration = 120L
                        // beginDelayedTransition must come before the layout changes below so
                        // ChangeBounds captures the old bounds and animates the width change over
                        // 120 ms.
                        TransitionManager.beginDelayedTransition(activity.railContainer, transition)
                        val layoutParams = activity.railContainer.layoutParams
                        layoutParams.width = activity.dpToPx(if (expanded) 228.0f else 56.0f)
                        // Assigning layoutParams back requests a new layout, which mutating the
                        // width field alone would not do.
                        activity.railContainer.layoutParams = layoutParams
                        val header = activity.railContainer.findViewById<View>(R.id.addons_rail_header)
                        if (header != null) {
                            header.visibility = if (expanded) View.VISIBLE else View.GONE
                        }
                        for (id in railItems) {
                            val label = activity.findViewById<TextView>(id)
                            // Items with no RailStyle entry are skipped in both states and keep
                            // whatever text and layout they already had.
                            val style = styles[id] ?: continue
                            val paddingBottom = style.paddingBottom
                            val paddingTop = style.paddingTop
                            if (expanded) {
                                label.text = style.label
                                label.gravity = style.gravity
                                label.compoundDrawablePadding = style.drawablePadding
                                label.setPaddingRelative(style.paddingStart, paddingTop, style.paddingEnd, paddingBottom)
                                val params = label.layoutParams
                                params.width = style.width
                                if (params is LinearLayout.LayoutParams) {
                                    val layoutGravity = style.layoutGravity
                                    // A layoutGravity of -1 means the label's current layout
                                    // gravity is left unchanged.
                                    if (layoutGravity != -1) {
                                        params.gravity = layoutGravity
                                    }
                                }
                                label.layoutParams = params
                                // This continue skips the collapsed styling below, so each label
                                // is styled by exactly one of the two paths.
                                continue
                            }
                            // Collapsed labels lose their text and are centred at full width
                            // with 12 dp padding on both sides.
                            label.text = ""
                            label.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            label.compoundDrawablePadding = 0
                            val padding = activity.dpToPx(12.0f)
                            // Only the horizontal padding changes between states. Top and bottom
                            // padding come from the style in both.
                            label.setPaddingRelative(padding, paddingTop, padding, paddingBottom)
                            val params = label.layoutParams
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT
                            if (params is LinearLayout.LayoutParams) {
                                params.gravity = Gravity.CENTER
                            }
                            label.layoutParams = params
                        }
                        // The dim overlay is shown exactly while the rail is expanded.
                        activity.dimOverlay.visibility = if (expanded) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }
}
