/*
 * A row index with an optional blank-cell start; NONE uses -1 and null.
 */
package app.epg2

data class VerticalSelection(val index: Int, val blankCellStartUnix: Long?) {
    companion object {
        val NONE = VerticalSelection(-1, null)
    }
}
