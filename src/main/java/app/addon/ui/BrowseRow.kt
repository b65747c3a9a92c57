package app.addon.ui

data class BrowseRow(
    val key: String,
    val title: String,
    val items: List<BrowseItem>
) {
    /**
     * Every item is printed, so the output grows with the size of the row.
     */
    override fun toString(): String = "Row(key=$key, title=$title, items=$items)"

    /** The same row with [list] as its cards. */
    fun withItems(list: List<BrowseItem>): BrowseRow = BrowseRow(this.key, this.title, list)
}
