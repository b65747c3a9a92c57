/*
 * Routes a key event to one of several screen-specific handlers, chosen by the integer kind given
 * at construction. The target and payload are cast to the types each kind expects, so a mismatched
 * pairing throws ClassCastException on the first key. Returning true consumes the key and stops
 * the framework's default focus search, while false lets it run. Most branches act only on
 * ACTION_DOWN, but kind 11 also consumes the matching ACTION_UP. The secondary constructor builds
 * kind 13 from a PIN field and a focus callback.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.epg2.ChannelHeaderHolder
import app.epg2.DayRailAdapter
import app.home.channels.CategoryAdapter
import app.home.channels.CategoryViewHolder
import app.search.PlaylistHeaderRow
import app.search.SearchRowsAdapter
import app.settings.SettingsRowAdapter
import app.settings.Toggle
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity

/** D-pad key handling shared by several screens; [kind] selects the screen-specific behaviour. */
class RemoteKeyListener(
    val target: Any,
    val kind: Int,
    val payload: Any,
) : View.OnKeyListener {
    /** Invokes [requestFocus] on DPAD_LEFT when the cursor of [lockPinInput] is at the start. */
    constructor(lockPinInput: EditText, requestFocus: () -> Boolean) : this(lockPinInput, 13, requestFocus)

    /**
     * Needed for the unchecked casts of payload to List<Int> and to a function type below.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // Kinds not listed here fall to the final branch and leave the key unhandled.
        when (kind) {
            1 -> {
                // Kind 1 sets both flags before calling restoreFocus, so that call runs with them
                // already set.
                val libraryActivity = target as AddonLibraryActivity
                val typeBtn = payload as TextView
                when {
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                        libraryActivity.pendingRestore = true
                        libraryActivity.selectionHeld = true
                        libraryActivity.restoreFocus()
                        return true
                    }
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                        // DPAD_UP is swallowed only on the three type buttons, which keeps focus
                        // from leaving upward. Any other button falls through to false.
                        if (typeBtn == libraryActivity.buttonAll || typeBtn == libraryActivity.buttonMovies ||
                            typeBtn == libraryActivity.buttonSeries)
                            return true
                    }
                }
                return false
            }
            2 -> {
                val holder = target as AddonItemViewHolder
                val keyNav = payload as KeyNavLambda
                // The lambda's result is cast with a hard cast, so a non-Boolean result throws
                // here. Kind 4 instead falls back to false.
                return keyNav.invoke(holder.bindingAdapterPosition, keyCode, event) as Boolean
            }
            4 -> {
                val stream = target as StreamAdapter
                val holder = payload as EpisodeViewHolder
                when {
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                        return stream.onFocus.invoke(holder.bindingAdapterPosition) as? Boolean ?: false
                    }
                    else -> return false
                }
            }
            5 -> {
                val items = target as ArrayList<*>
                val recycler = payload as RecyclerView
                when {
                    // Kind 5 jumps to the last item. For example, 10 items give lastIdx 9.
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP && items.isNotEmpty() -> {
                        val lastIdx = items.lastIndex
                        recycler.scrollToPosition(lastIdx)
                        // Focus is posted rather than requested directly because the holder at
                        // lastIdx may not be laid out until after the scroll completes.
                        recycler.post(RecyclerFocusRunnable(recycler, lastIdx, 4))
                        return true
                    }
                    else -> return false
                }
            }
            6 -> {
                val v = target as ChannelHeaderHolder
                val adapter2 = payload as DayRailAdapter
                val day = v.bindingAdapterPosition

                // NO_POSITION means the holder is not bound to a current adapter position, so the
                // key is left to the framework.
                if (event.action != KeyEvent.ACTION_DOWN || day == RecyclerView.NO_POSITION)
                    return false

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Clamping keeps the selection at the ends. For example, DPAD_UP on day 0
                        // asks for day -1, selects day 0 again, and still consumes the key.
                        adapter2.selectDay((day - 1).coerceIn(0, adapter2.days.lastIndex))
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        adapter2.selectDay((day + 1).coerceIn(0, adapter2.days.lastIndex))
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        // getOrNull skips selection for an out-of-range day, but the key is still
                        // consumed.
                        adapter2.days.getOrNull(day)?.let {
                            adapter2.selectProgramme(day, it, true)
                        }

                        return true
                    }

                    else -> return false
                }
            }
            7 -> {
                val vh = target as CategoryViewHolder
                val adapter = payload as CategoryAdapter
                if (event.action != KeyEvent.ACTION_DOWN) return false
                val position = vh.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Kind 7 consumes RIGHT even on a header or a null category, so focus
                        // never moves right by default. CENTER/ENTER below exits for headers too.
                        vh.category?.let { if (!it.isHeader) adapter.onExitToRight.invoke(it) }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> { adapter.onExitToRail.invoke(); return true }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        vh.category?.let { adapter.onExitToRight.invoke(it) }
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Only the first row is handled. In the selected state it exits upward;
                        // otherwise focus wraps to the last row, for example row 4 of 5
                        // categories.
                        if (position == 0) {
                            if (adapter.isSelectedState) adapter.onExitUp.invoke()
                            else                         adapter.focusPosition(adapter.categories.size - 1, 0)
                            return true
                        }
                        else return false
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // DOWN on the last row wraps focus back to row 0. Other rows use default
                        // navigation.
                        if (position == adapter.categories.size - 1) {
                            adapter.focusPosition(0, 0); return true
                        }
                        else return false
                    }

                    else -> return false
                }
            }
            8 -> {
                val activity = target as TvHomeActivity
                val railItems = payload as List<Int>

                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Kind 8 sends RIGHT back to the category rail from any rail item.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        TvHomeActivity.returnToCategoryRail(activity)
                        return true
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Only the rail's first item, matched by view id, hands UP to the category
                        // row helper. If the helper is null or declines, the key is not consumed.
                        if (view.id == railItems.firstOrNull()) {
                            val f = activity.categoryRowHelper
                            if (f != null && f.requestInitialFocus("rail")) return true
                        }

                        return false
                    }
                }

                return false
            }
            9 -> {
                val activity = target as LoginActivity
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // If no view with emailFieldId is found, the payload EditText receives focus
                    // instead.
                    val f = activity.findViewById<View>(activity.emailFieldId) ?: payload as EditText
                    f.requestFocus()
                    return true
                }

                return false
            }
            10 -> {
                val activity = target as LoginActivity
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    val uiModeType = activity.getSystemService("uimode") as? UiModeManager
                    // The device counts as non-TV only if the UI mode is not television and
                    // neither the leanback nor the television feature is present. There, LEFT
                    // inside an EditText is left alone so it moves the text cursor.
                    if (uiModeType == null || uiModeType.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                        val packageManager = activity.packageManager
                        if (!packageManager.hasSystemFeature("android.software.leanback")
                            && !packageManager.hasSystemFeature("android.hardware.type.television")
                            && view is EditText
                        ) return false
                    }

                    // The keyboard is hidden only when the key came from an EditText. Focus then
                    // goes to the payload Button.
                    val b = view as? EditText
                    b?.let { activity.hideKeyboard(it) }
                    val f = payload as Button
                    f.requestFocus()
                    return true
                }

                return false
            }
            11 -> {
                val activity = target as RecordingsActivity
                val railItems = payload as List<Int>

                return when {
                    // Kind 11 consumes RIGHT on both down and up but schedules focus only on down.
                    // LEFT is always consumed, so focus cannot leave the rail sideways.
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (event.action == KeyEvent.ACTION_DOWN) activity.scheduleTvFocus()
                        true
                    }
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> true
                    // UP on the first rail item and DOWN on the last are consumed, which stops
                    // focus at the rail's ends.
                    keyCode == KeyEvent.KEYCODE_DPAD_UP && view.id == railItems.first() -> true
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN && view.id == railItems.last() -> true
                    else -> false
                }
            }
            12 -> {
                val vh = target as RecyclerView.ViewHolder
                val adapter = payload as SearchRowsAdapter

                if (event.action != KeyEvent.ACTION_DOWN) return false
                val position = vh.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return false

                return when (keyCode) {
                    // Sideways movement is blocked for every search row.
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_LEFT -> true

                    KeyEvent.KEYCODE_DPAD_UP -> {
                        val from = position - 1
                        // Scans upward for the nearest row that is not a PlaylistHeaderRow. For
                        // rows [header, A, header, B], UP on B (position 3) starts at 2, skips the
                        // header, and finds 1.
                        val prev = (from downTo 0)
                            .firstOrNull { adapter.rows[it] !is PlaylistHeaderRow }

                        when {
                            // When no such row exists above, onFooterClick runs and the key is
                            // consumed only if headerProvider returns true.
                            prev == null -> {
                                adapter.onFooterClick(position)
                                adapter.headerProvider() as? Boolean ?: false
                            }
                            // A header was skipped, so onHeaderClick gets the row found and the
                            // key is consumed. When the adjacent row is not a header, prev equals
                            // from and default focus handles it.
                            prev < from -> { adapter.onHeaderClick(prev); true }
                            else        -> false
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val from = position + 1
                        val next = (from..adapter.rows.lastIndex)
                            .firstOrNull { adapter.rows[it] !is PlaylistHeaderRow }

                        when {
                            // Past the last non-header row the key is consumed, so focus stays at
                            // the end of the list.
                            next == null -> true
                            // Same as UP: a skipped header calls onHeaderClick with the found
                            // index. An adjacent plain row leaves movement to the framework.
                            next > from  -> { adapter.onHeaderClick(next); true }
                            else         -> false
                        }
                    }

                    else -> false
                }
            }
            13 -> {
                val lockPinInput = target as EditText
                // LEFT is intercepted only when the cursor is at position 0, so LEFT within typed
                // digits still moves the cursor. The callback's result decides whether the key is
                // consumed.
                if (event.action == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
                    lockPinInput.selectionStart == 0
                ) return (payload as () -> Boolean).invoke()

                return false
            }
            14 -> {
                val item = target as Toggle
                val adapter = payload as SettingsRowAdapter

                return when {
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Only the first RIGHT press calls onMove. Auto-repeat presses are not
                        // consumed, and a null onMove still consumes the first press.
                        if (event.repeatCount == 0) { item.onMove?.invoke(1_000_000); true }
                        else false
                    }
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // A repeated LEFT calls onRefresh instead and consumes the key only if it
                        // returns true. The first press calls onMove with the negative value.
                        if (event.repeatCount != 0) adapter.onRefresh.invoke() as? Boolean ?: false
                        else { item.onMove?.invoke(-1_000_000); true }
                    }

                    else -> false
                }
            }
            else -> return false
        }
    }
}
