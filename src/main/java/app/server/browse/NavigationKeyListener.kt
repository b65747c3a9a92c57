/*
 * Routes D-pad key presses for several kinds of focusable views, choosing the behaviour by the
 * mode value. The secondary constructors fix mode 0 for a servers browse panel, 1 for a row of
 * views beside a text field and 2 for a VOD grid poster cell. Modes 3 and above are reached only
 * through the primary constructor. Every branch acts only on ACTION_DOWN; returning true consumes
 * the key, and false lets the platform's default focus search run. In mode 2 all cells share the
 * grid adapter's lastClickTime, which throttles held keys.
 */
package app.server.browse

import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.SeasonAdapter
import app.vod.PosterViewHolder
import app.vod.VodGridAdapter
import tv.mitalin.iptv.data.model.Season
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity

/**
 * Both target and data are typed Any and cast per mode inside onKey, so a wrong pairing fails with
 * ClassCastException at the first key press, not at construction.
 */
class NavigationKeyListener(
    val target: Any,
    val data: Any,
    val index: Int,
    val mode: Int
) : View.OnKeyListener {
    /**
     * Mode 1: data is a list of Views, index is this view's slot in that list, and UP sends focus
     * back to target.
     */
    constructor(index: Int, data: ArrayList<*>, target: EditText) : this(target, data, index, 1)

    /**
     * Mode 0: the panel list is used only for its lastIndex, to tell whether this view is the last
     * entry.
     */
    constructor(index: Int, target: ServersBrowseActivity, panel: ArrayList<*>) : this(target, panel, index, 0)

    /**
     * Mode 2: index is only a fallback for when the holder has no current adapter position.
     */
    constructor(holder: PosterViewHolder, index: Int, adapter: VodGridAdapter) : this(holder, adapter, index, 2)

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        when (mode) {
            0 -> {
                val f = target as ServersBrowseActivity
                val g = data as ArrayList<*>
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            val scClick = f.searchIcon
                            if (scClick != null && scClick.visibility == View.VISIBLE && scClick.isFocusable) {
                                scClick.requestFocus()
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // With no rows at all the key is still consumed by the return below,
                            // so focus stays put instead of wandering.
                            if (f.continueWatchingRow != null || f._upNextRow != null || f.browseRows.isNotEmpty()) {
                                // Focusability is set before refocusSelected so the RecyclerView
                                // lets its children take focus.
                                f.recyclerRows.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)
                                f.homeAdapter.refocusSelected()
                            }
                        }

                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Only the first entry opens the side nav; other entries return false
                            // so focus moves left normally.
                            if (index != 0) return false
                            f.openSideNav()
                        }

                        // RIGHT is consumed only when index equals g.lastIndex;
                        // elsewhere default handling moves focus.
                        KeyEvent.KEYCODE_DPAD_RIGHT -> if (index != g.lastIndex) {
                            return false
                        }

                        else -> return false
                    }
                    return true
                } else {
                    return false
                }
            }

            1 -> {
                val f = target as EditText
                val g = data as ArrayList<*>
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            f.requestFocus()
                        }
                        // Focus moves by list position, and at either end the key is still
                        // consumed, so with three views RIGHT on index 2 does nothing.
                        KeyEvent.KEYCODE_DPAD_LEFT -> if (index > 0) (g[index - 1] as View).requestFocus()
                        KeyEvent.KEYCODE_DPAD_RIGHT -> if (index < g.lastIndex) (g[index + 1] as View).requestFocus()
                        else -> return false
                    }
                    return true
                } else {
                    return false
                }
            }

            2 -> {
                val holder = target as PosterViewHolder
                val adapter = data as VodGridAdapter
                // Prefers the holder's live adapter position, which tracks inserts and removals,
                // over the index captured at construction.
                val pos = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: index
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return false
                }
                // An unbound holder or an empty grid swallows every key, so focus cannot leave the
                // grid.
                if (pos == RecyclerView.NO_POSITION || adapter.items.isEmpty()) {
                    return true
                }
                // Clamped to at least 1 so the row and column arithmetic below never divides by
                // zero.
                val columns = adapter.spanCount.coerceAtLeast(1)
                // A repeatCount above zero marks an auto-repeat event from a held key.
                val isHeld = event.repeatCount > 0
                // Held keys are throttled so that focus does not run ahead of the grid
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val lastIndex = adapter.items.size - 1
                        // Compares row numbers: with 4 columns and 10 items the last row is 9/4 =
                        // 2, so pos 8 (row 2) is consumed without moving, while pos 5 (row 1) goes
                        // on.
                        if (pos / columns >= lastIndex / columns) {
                            return true
                        }
                        if (isHeld) {
                            val now = SystemClock.uptimeMillis()
                            // A held key is accepted at most once per 85 ms; lastClickTime
                            // advances only on accepted moves, so rejected repeats do not extend
                            // the wait.
                            if (now - adapter.lastClickTime < 85L) {
                                return true
                            }
                            adapter.lastClickTime = now
                        }
                        // The listener never moves focus itself; it passes the target index to
                        // prefetchAround and consumes the key. The target is clamped to the last
                        // item: pos 7 with 4 columns and 10 items gives 11, clamped to 9.
                        adapter.prefetchAround((pos + columns).coerceAtMost(adapter.items.size - 1))
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // In the leftmost column a fresh press bumps requestCounter and invokes
                        // thirdFactory, while held repeats are consumed without firing it again.
                        if (pos % columns == 0) {
                            if (!isHeld) {
                                adapter.requestCounter++
                                (adapter.thirdFactory as Function0<*>).invoke()
                            }
                            return true
                        }
                        if (isHeld) {
                            val now = SystemClock.uptimeMillis()
                            // Horizontal moves use a shorter 75 ms throttle than the 85 ms for
                            // vertical moves.
                            if (now - adapter.lastClickTime < 75L) {
                                return true
                            }
                            adapter.lastClickTime = now
                        }
                        adapter.prefetchAround(pos - 1)
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Stops at the right edge of a row or at the last item: with 4 columns,
                        // pos 7 gives 7 % 4 = 3, which is consumed.
                        if (pos % columns >= columns - 1 || pos + 1 >= adapter.items.size) {
                            return true
                        }
                        if (isHeld) {
                            val now = SystemClock.uptimeMillis()
                            if (now - adapter.lastClickTime < 75L) {
                                return true
                            }
                            adapter.lastClickTime = now
                        }
                        adapter.prefetchAround(pos + 1)
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (pos < columns) {
                            // With no itemClickHandler a fresh press returns false so default
                            // focus search runs, while a held repeat returns true and is
                            // swallowed.
                            val trigger = adapter.itemClickHandler ?: return isHeld
                            if (!isHeld) {
                                adapter.requestCounter++
                                trigger.invoke()
                            }
                            return true
                        }
                        if (isHeld) {
                            val now = SystemClock.uptimeMillis()
                            if (now - adapter.lastClickTime < 85L) {
                                return true
                            }
                            adapter.lastClickTime = now
                        }
                        // Moves one row up by subtracting a full row's width.
                        adapter.prefetchAround(pos - columns)
                        return true
                    }

                    else -> {
                        return false
                    }
                }
            }

            // Mode 3: UP and DOWN hand the season to extraHandler and keyHandler. LEFT is consumed
            // only on the first item and RIGHT only on the last, so sideways focus cannot leave
            // the row's ends.
            3 -> {
                val f = target as SeasonAdapter
                val g = data as Season
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            f.extraHandler.invoke(g)
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            f.keyHandler.invoke(g)
                        }

                        KeyEvent.KEYCODE_DPAD_LEFT -> if (index != 0) {
                            return false
                        }

                        KeyEvent.KEYCODE_DPAD_RIGHT -> if (index != (f.items as List<*>).size - 1) {
                            return false
                        }

                        else -> return false
                    }
                    return true
                } else {
                    return false
                }
            }

            else -> {
                val f = target as VodSearchActivity
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        // The result of requestSearchFocus is returned as is, so the key is
                        // consumed only if that call reports success.
                        KeyEvent.KEYCODE_DPAD_UP -> return f.requestSearchFocus()
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            f.handleBack()
                        }

                        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            val g = if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
                            val field = data as LinearLayout
                            // getChildAt returns null outside the child range, so index 0 with
                            // LEFT looks up -1 and does nothing, but the key is still consumed.
                            val view = field.getChildAt(index + g)
                            view?.requestFocus()
                        }

                        else -> return false
                    }
                    return true
                } else {
                    return false
                }
            }
        }

    }
}
