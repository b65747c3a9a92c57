/*
 * A previously entered search query, shown as a row; toString prints Recent(query=…).
 */
package app.search

data class RecentSearch(
    val query: String
) : SearchRow() {
    override fun toString(): String = "Recent(query=$query)"
}
