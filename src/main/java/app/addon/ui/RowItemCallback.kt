package app.addon.ui

/**
 * Told by a row's card adapter which card took focus. Kind 0 (the only kind) records the row and
 * card as the home adapter's selection and passes the card to the screen's focus callback.
 */
class RowItemCallback(
    private val adapter: HomeRowAdapter,
    private val kind: Int,
    private val row: BrowseRow,
) : (BrowseItem, Int) -> Unit {
    override fun invoke(item: BrowseItem, position: Int) {
        if (position < 0) return
        adapter.selectedRowId = row.key
        adapter.savedPositions[row.key] = position
        adapter.onCardFocused(item)
    }
}
