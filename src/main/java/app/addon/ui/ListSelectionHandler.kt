/*
 * Routes row-level events from a card list. Vertical key moves decide whether focus may leave the
 * list. Item clicks either restore a row's remembered position or record it and pass the click on.
 * It reads and writes shared adapter state: saved positions per row key, the selected row and a
 * pending focus-lock row key. A click only counts when focus is enabled and no other row holds the
 * lock.
 */
package app.addon.ui

import android.view.ViewGroup

/**
 * Kind 0 handles a vertical move (returns true when it leaves the rows);
 * any other kind handles a click on an item of the row.
 */
class ListSelectionHandler(private val adapter: CardRowAdapter, private val row: BrowseRow, private val kind: Int) : (Any?) -> Any {
    override operator fun invoke(entry: Any?): Any {
        return when (kind) {
            0 -> {
                val direction = (entry as Number).toInt()
                // indexOfFirst gives -1 when the row is gone, and the up check treats that like
                // the first row.
                val rowIndex = adapter.rows.indexOfFirst { it.key == row.key }
                if (direction < 0 && rowIndex <= 0) {
                    adapter.onRowExit?.let {
                        adapter.invalidateRows()
                        it()
                    }
                    true
                } else {
                    // Example: with 5 rows, moving down from index 4 returns true, and moving down
                    // from index 2 returns false.
                    direction > 0 && rowIndex == adapter.rows.lastIndex
                }
            }
            else -> {
                val item = entry as BrowseItem
                if (!adapter.focusEnabled) {
                    adapter.cardAdaptersByRow[row.key]?.selectedIndex = adapter.savedPositions[row.key] ?: 0
                } else {
                    val lockedKey = adapter.pendingFocusRowId
                    if (lockedKey != null && lockedKey != row.key) {
                        // Another row holds the focus lock: restore this row and keep focus on the list itself.
                        adapter.cardAdaptersByRow[row.key]?.selectedIndex = adapter.savedPositions[row.key] ?: 0
                        adapter.recyclerView?.let { view ->
                            view.setPreserveFocusAfterLayout(false)
                            view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            view.isFocusable = true
                            view.requestFocus()
                        }
                    } else {
                        // The row that held the lock releases it here and blocks further focus
                        // before the click is handled.
                        if (adapter.pendingFocusRowId == row.key) {
                            adapter.pendingFocusRowId = null
                            adapter.blockFocus()
                        }
                        adapter.selectedRowId = row.key
                        val position = adapter.cardAdaptersByRow[row.key]?.selectedIndex ?: 0
                        adapter.savedPositions[row.key] = adapter.resolvePosition(position, row.key)
                        adapter.onCardClicked(item)
                    }
                }
                Unit
            }
        }
    }
}
