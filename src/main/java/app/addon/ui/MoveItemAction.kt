/*
 * Adapts a three-argument callback that moves focus within one card row, looking the row up by key
 * on each call. Any kind other than 0 does nothing and returns null.
 */
package app.addon.ui


/** Kind 0 moves focus inside a card row. */
class MoveItemAction(private val owner: Any, private val kind: Int, private val target: Any) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(oldPosition: Any?, newPosition: Any?, itemCount: Any?): Any? {
        return when (kind) {
            0 -> {
                oldPosition as Number
                val position = (newPosition as Number).toInt()
                // The third argument is read as a keep-focus flag.
                val keepFocus = itemCount as Boolean
                val adapter = owner as CardRowAdapter
                val rowKey = (target as BrowseRow).key
                adapter.moveFocusTo(adapter.rows.indexOfFirst { it.key == rowKey }, position, keepFocus)
                Unit
            }
            else -> null
        }
    }
}
