/*
 * Search row holding a header label; toString prints PlaylistHeader(label=...).
 */
package app.search

data class PlaylistHeaderRow(val label: String) : SearchRow() {
    override fun toString(): String = "PlaylistHeader(label=$label)"
}
