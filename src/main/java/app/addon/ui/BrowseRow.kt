package app.addon.ui

data class BrowseRow(
    val key: String,
    val title: String,
    val items: List<MediaItem>
) {
    /**
     * Every item is printed, so the output grows with the size of the row.
     */
    override fun toString(): String = "Row(key=$key, title=$title, items=$items)"

    companion object {
        @JvmStatic
        fun BrowseRow.withItems(list: ArrayList<MediaItem>): BrowseRow = BrowseRow(this.key, this.title, list)
    }
}
