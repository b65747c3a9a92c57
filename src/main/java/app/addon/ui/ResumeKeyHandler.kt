/*
 * Handles D-pad and menu keys for three kinds of view, chosen by the integer type: 0 for
 * continue-watching cards in a content row, 1 for rows of the guide dialog's lists, and 2 for a
 * sports hub tab button. The holder, adapter and item arguments are cast to different classes for
 * each type, so a handler must be built with arguments that match its type, or the cast throws.
 * Only key-down events are acted on, and keys that are not consumed return false so that default
 * focus handling goes on.
 */
package app.addon.ui

import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.epg2.ChannelListAdapter
import app.epg2.EpgGuideDialog
import app.epg2.ProgrammeViewHolder
import tv.mitalin.iptv.ui.addon.LeftAlignLinearLayoutManager
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * A [View.OnKeyListener] set on item views. [type] selects what it handles:
 * content rows, guide rows and the sports tab buttons.
 */
class ResumeKeyHandler(
        private val holder: Any,
        private val adapter: Any?,
        private val item: Any?,
        private val type: Int
) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        when (type) {
            0 -> { // ContentRowAdapter
                val ch = holder as ContinueWatchingViewHolder
                val currentAdapter = adapter as ContentRowAdapter
                val currentItem = item as BrowseItem
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val pos = ch.bindingAdapterPosition
                    // A card that is no longer bound still consumes the key, so nothing acts on a
                    // stale position.
                    if (pos == RecyclerView.NO_POSITION) return true
                    when (keyCode) {
                        KeyEvent.KEYCODE_MENU -> {
                            // The menu key acts as a long press on the card's item.
                            currentAdapter.onLongPressed(currentItem)
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Held keys are throttled through the adapter's shared lastUpdateTime.
                            // A repeat within 48 ms is dropped while the layout manager reports an
                            // active user scroll, and within 80 ms otherwise, including when there
                            // is no such layout manager. A repeat 60 ms after the last accepted
                            // one passes only during an active scroll.
                            if (event.repeatCount > 0) {
                                val now = SystemClock.uptimeMillis()
                                val lm = currentAdapter.recyclerView?.layoutManager as? LeftAlignLinearLayoutManager
                                val interval = if (lm?.userScrollActive == true) 48L else 80L
                                if (now - currentAdapter.lastUpdateTime < interval) return true
                                currentAdapter.lastUpdateTime = now
                            }
                            currentAdapter.scrollByOffset(pos, 1)
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // At the first card only the first press leaves the row to the left;
                            // held repeats are consumed and do nothing.
                            if (pos == 0) {
                                if (event.repeatCount == 0) {
                                    currentAdapter.detachCount++
                                    currentAdapter.onExitLeft()
                                }
                            } else {
                                if (event.repeatCount > 0) {
                                    val now = SystemClock.uptimeMillis()
                                    val lm = currentAdapter.recyclerView?.layoutManager as? LeftAlignLinearLayoutManager
                                    val interval = if (lm?.userScrollActive == true) 48L else 80L
                                    if (now - currentAdapter.lastUpdateTime < interval) return true
                                    currentAdapter.lastUpdateTime = now
                                }
                                currentAdapter.scrollByOffset(pos, -1)
                            }
                        }
                        // Vertical moves increase detachCount and then try focusHandler with the
                        // direction. lastLayoutKey runs only when there is no handler or the
                        // handler does not return true, and it is told whether the key is a
                        // repeat.
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            currentAdapter.detachCount++
                            if (currentAdapter.focusHandler?.invoke(1) != true) {
                                currentAdapter.lastLayoutKey?.invoke(1, event.repeatCount > 0)
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            currentAdapter.detachCount++
                            if (currentAdapter.focusHandler?.invoke(-1) != true) {
                                currentAdapter.lastLayoutKey?.invoke(-1, event.repeatCount > 0)
                            }
                        }
                        else -> return false
                    }
                    // Every listed key in this branch is consumed; unlisted keys already returned
                    // false.
                    return true
                }
            }
            1 -> { // ChannelListAdapter of the guide dialog
                val vh = holder as ProgrammeViewHolder
                val currentAdapter = adapter as ChannelListAdapter
                val row = item as EpgGuideDialog
                val pos = vh.bindingAdapterPosition
                if (event.action == KeyEvent.ACTION_DOWN && pos != RecyclerView.NO_POSITION) {
                    val rv = currentAdapter.recyclerView
                    val programmeRv = row.programmeList
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP -> {
                            val dir = if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
                            // The move starts from the adapter's focused position when that is a
                            // valid index, otherwise from this row's own position.
                            val start = currentAdapter.focusedPosition.takeIf { it in currentAdapter.items.indices } ?: pos
                            // In the programme list the step stops at the ends. In other lists it
                            // wraps around, so with 10 items moving up from 0 gives (0 - 1 + 10) %
                            // 10 = 9.
                            var cur = if (rv === programmeRv)
                                (start + dir).coerceIn(0, currentAdapter.items.lastIndex)
                            else
                                (start + dir + currentAdapter.items.size) % currentAdapter.items.size
                            // Skip entries that cannot be selected
                            while (cur in currentAdapter.items.indices && currentAdapter.items[cur].header) cur += dir
                            // Header entries are skipped in the move direction, and the skip never
                            // wraps. If it runs off the list, selection stays at start: in the
                            // programme list with items [header, A], moving up from A stops at 0,
                            // skips to -1, and A stays selected.
                            currentAdapter.selectPosition(if (cur in currentAdapter.items.indices && !currentAdapter.items[cur].header) cur else start)
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Right on the channel list opens that channel's programmes. In the
                            // programme list it reselects the current day, clamped into range, but
                            // only when the day rail is visible and has days.
                            if (rv === row.channelList) {
                                row.selectChannel(pos, openProgrammes = true)
                            } else if (rv === programmeRv && row.dayRailList.isVisible && row.dayAdapter.days.isNotEmpty()) {
                                row.dayAdapter.selectDay(row.dayAdapter.selectedIndex.coerceIn(0, row.dayAdapter.days.lastIndex))
                            }
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // The generation counter is increased before onScrollEnd runs.
                            currentAdapter.generation++
                            currentAdapter.onScrollEnd()
                            return true
                        }
                    }
                }
            }
            2 -> { // compsTabBtn
                val compsTabBtn = holder as TextView
                val activity = adapter as SportsHubActivity
                val backBtn = item as TextView
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Premium users still have the key consumed, so their focus does not
                            // move.
                            if (!activity.isPremium()) {
                                // Move to Back button
                                backBtn.requestFocus()
                            }
                        }
                        // Left requests focus for the view passed as holder.
                        KeyEvent.KEYCODE_DPAD_LEFT -> compsTabBtn.requestFocus()
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Consumed without moving focus
                        }
                        else -> return false
                    }
                    return true
                }
            }
        }
        // Reached for key-up events, unbound guide rows, unlisted guide keys and any other type
        // value.
        return false
    }
}
