/*
 * List entry for a section header with a title, an item count and a capped flag.
 */
package app.search

data class SectionHeaderItem(
    val title: String,
    val count: Int,
    val capped: Boolean,
) : ListEntry() {
    override fun toString(): String = "SectionHeader(title=$title, count=$count, capped=$capped)"
}
