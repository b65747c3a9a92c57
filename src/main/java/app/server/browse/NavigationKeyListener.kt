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
 * Key listener over untyped target and data, cast by mode. 0 takes the activity and a panel list,
 * 1 an EditText and a view list, 2 a poster holder and a grid adapter. 3 takes a SeasonAdapter and
 * a Season; any other mode takes a VodSearchActivity and a LinearLayout. A mismatched pair throws
 * ClassCastException.
 */
class NavigationKeyListener(
    val target: Any,
    val data: Any,
    val index: Int,
    val mode: Int
) : View.OnKeyListener {
    /**
     * The secondary constructors fix modes 1, 0 and 2. Modes 3 and above need the primary
     * constructor.
     */
    constructor(index: Int, data: ArrayList<*>, target: EditText) : this(target, data, index, 1)

    constructor(index: Int, target: ServersBrowseActivity, panel: ArrayList<*>) : this(target, panel, index, 0)

    constructor(holder: PosterViewHolder, index: Int, adapter: VodGridAdapter) : this(holder, adapter, index, 2)

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        when (mode) {
            0 -> {
                val f = target as ServersBrowseActivity
                val g = data as ArrayList<*>
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        // Key codes 19 to 22 are DPAD_UP, DOWN, LEFT and RIGHT.
                        19 -> {
                            val scClick = f.searchIcon
                            if (scClick != null && scClick.visibility == View.VISIBLE && scClick.isFocusable) {
                                scClick.requestFocus()
                            }
                        }
                        20 -> {
                            if (f.continueWatchingRow != null || f._upNextRow != null || f.browseRows.isNotEmpty()) {
                                // Rows must allow descendant focus before refocusSelected runs, or
                                // no row item could take focus.
                                f.recyclerRows.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)
                                f.homeAdapter.refocusSelected()
                            }
                        }

                        21 -> {
                            // LEFT opens the side nav only from item 0. Other items return false,
                            // so default focus movement applies.
                            if (index != 0) return false
                            f.openSideNav()
                        }

                        // RIGHT is consumed only when index equals g.lastIndex;
                        // elsewhere default handling moves focus.
                        22 -> if (index != g.lastIndex) {
                            return false
                        }

                        else -> return false
                    }
                    // UP and DOWN are consumed even when nothing took focus.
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
                        19 -> {
                            f.requestFocus()
                        }
                        // Focus moves through g by hand, so its items must be Views. At either end
                        // the key is consumed without moving.
                        21 -> if (index > 0) (g[index - 1] as View).requestFocus()
                        22 -> if (index < g.lastIndex) (g[index + 1] as View).requestFocus()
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
                // Prefers the live adapter position and falls back to the index given at
                // construction.
                val pos = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: index
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return false
                }
                // With no position or no items, keys are consumed so focus stays put.
                if (pos == RecyclerView.NO_POSITION || adapter.items.isEmpty()) {
                    return true
                }
                // Columns are kept at least 1 so / and % never divide by zero.
                val columns = adapter.spanCount.coerceAtLeast(1)
                val isHeld = event.repeatCount > 0
                // Held keys are throttled so that focus does not run ahead of the grid
                when (keyCode) {
                    20 -> {
                        val lastIndex = adapter.items.size - 1
                        // Example with 4 columns and 10 items: the last row is 9/4 = 2. From pos 8
                        // (row 2), DOWN is consumed without prefetch.
                        if (pos / columns >= lastIndex / columns) {
                            return true
                        }
                        // Repeats arriving within 85 ms (vertical) or 75 ms (horizontal) are
                        // consumed without prefetch. lastClickTime is shared by all directions.
                        if (isHeld) {
                            val now = SystemClock.uptimeMillis()
                            if (now - adapter.lastClickTime < 85L) {
                                return true
                            }
                            adapter.lastClickTime = now
                        }
                        // Example with 4 columns and 10 items: pos 5 gives 9, and pos 7 gives 11,
                        // clamped to 9.
                        adapter.prefetchAround((pos + columns).coerceAtMost(adapter.items.size - 1))
                        return true
                    }

                    21 -> {
                        // In the first column, only a fresh press bumps requestCounter and calls
                        // thirdFactory. Repeats are swallowed, so a held key fires it once.
                        if (pos % columns == 0) {
                            if (!isHeld) {
                                adapter.requestCounter++
                                (adapter.thirdFactory as Function0<*>).invoke()
                            }
                            return true
                        }
                        if (isHeld) {
                            val now = SystemClock.uptimeMillis()
                            if (now - adapter.lastClickTime < 75L) {
                                return true
                            }
                            adapter.lastClickTime = now
                        }
                        adapter.prefetchAround(pos - 1)
                        return true
                    }

                    22 -> {
                        // Stops at the last column or last item. Example with 4 columns: pos 7
                        // gives 7 % 4 = 3 ≥ 3.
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

                    19 -> {
                        if (pos < columns) {
                            // In the first row with no handler, a fresh press returns false for
                            // default handling, while repeats are consumed.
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
                        adapter.prefetchAround(pos - columns)
                        return true
                    }

                    else -> {
                        return false
                    }
                }
            }

            3 -> {
                val f = target as SeasonAdapter
                val g = data as Season
                // Action 0 is ACTION_DOWN.
                if (event.action == 0) {
                    when (keyCode) {
                        // UP and DOWN pass this season to the adapter's callbacks and are
                        // consumed.
                        19 -> {
                            f.extraHandler.invoke(g)
                        }

                        20 -> {
                            f.keyHandler.invoke(g)
                        }

                        // LEFT and RIGHT are consumed only at the list ends; elsewhere they go to
                        // default handling.
                        21 -> if (index != 0) {
                            return false
                        }

                        22 -> if (index != (f.items as List<*>).size - 1) {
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
                        // Whether UP is consumed depends on what requestSearchFocus returns.
                        19 -> return f.requestSearchFocus()
                        20 -> {
                            f.handleBack()
                        }

                        21, 22 -> {
                            // The step is -1 for LEFT and 1 for RIGHT. getChildAt returns null out
                            // of range, so at the ends the key is consumed without moving.
                            val g = if (keyCode == 21) -1 else 1
                            val field = data as LinearLayout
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
