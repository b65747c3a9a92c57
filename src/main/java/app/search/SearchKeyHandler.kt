/*
 * Key listener for the chips of a type-filter row, with one instance per chip at the given column.
 * Only ACTION_DOWN is handled. Left and right move between neighbouring chips, and the key is
 * consumed at either end so focus cannot leave the row sideways. Mode 0 sends down into the
 * results list and up to the playlist row or search input. Every other mode sends up to the search
 * input and down to the filter row.
 */
package app.search

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchKeyHandler(
    private val activity: SearchActivity,
    private val column: Int,
    private val typeChipsRow: LinearLayout,
    private val mode: Int,
) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        return when (mode) {
            0 -> {
                // Key-up events and repeats of other actions return false, so the system can still
                // handle them.
                if (event.action != KeyEvent.ACTION_DOWN) return false
                val act = activity
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // The first chip (column 0) swallows LEFT rather than letting focus escape
                        // the row.
                        if (!(column > 0)) return true
                        typeChipsRow.getChildAt(column - 1)?.requestFocus()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Example: with 4 chips, column 3 is the last one and swallows RIGHT.
                        if (!(column < typeChipsRow.childCount - 1)) return true
                        typeChipsRow.getChildAt(column + 1)?.requestFocus()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // If the displayed query no longer matches the input text, the results are
                        // outdated, so DOWN is consumed without moving focus.
                        if (!(act.currentQuery == act.buildQuery(act.searchInput.text.toString()))) return true
                        val restoreRow = act.restoreRow
                        if (restoreRow != null) {
                            val idx = act.resultsAdapter.indexOfRow(restoreRow)
                            // The restore target is cleared before use, so it is tried only once.
                            act.restoreRow = null
                            if (idx >= 0) return act.focusResultRow(idx)
                            // When the saved row is gone, the first visible non-header row is
                            // used; this cast expects a LinearLayoutManager.
                            val restoreFirst = act.resultsRecycler.layoutManager as LinearLayoutManager
                            val firstPos = act.resultsAdapter.findFirstNonHeader(
                                restoreFirst.findFirstVisibleItemPosition(),
                                restoreFirst.findLastVisibleItemPosition(),
                            )
                            if (firstPos >= 0) return act.focusResultRow(firstPos)
                        }
                        // The results adapter may not have been created yet
                        val adapter = try {
                            act.resultsAdapter
                        } catch (e: UninitializedPropertyAccessException) {
                            return false
                        }
                        val nearestPos = adapter.findFirstNonHeader()
                        // A negative position means there is no non-header row at all; the key is
                        // still consumed so focus stays on the chip.
                        return if (nearestPos < 0) true else act.focusResultRow(nearestPos)
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // The playlist row is chosen only when it is shown and already holds
                        // chips.
                        val scroll = act.playlistFilterScroll
                        return if (scroll != null && scroll.visibility == View.VISIBLE &&
                            (act.playlistChipRow?.childCount ?: 0) > 0
                        ) {
                            act.focusPlaylistRow()
                        } else {
                            act.focusSearchInput()
                        }
                    }
                    else -> return false
                }
            }
            else -> {
                if (event.action != KeyEvent.ACTION_DOWN) return false
                val act = activity
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (!(column > 0)) return true
                        typeChipsRow.getChildAt(column - 1)?.requestFocus()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (!(column < typeChipsRow.childCount - 1)) return true
                        typeChipsRow.getChildAt(column + 1)?.requestFocus()
                        return true
                    }
                    // In this mode there is no results step: UP goes to the search input and DOWN
                    // goes to the filter row.
                    KeyEvent.KEYCODE_DPAD_UP -> return act.focusSearchInput()
                    KeyEvent.KEYCODE_DPAD_DOWN -> return act.focusFilterRow()
                    else -> return false
                }
            }
        }
    }
}
