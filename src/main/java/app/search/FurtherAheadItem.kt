/*
 * List entry holding just a label; toString prints it as FurtherAhead(label=...).
 */
package app.search

data class FurtherAheadItem(
    val label: String,
) : ListEntry() {
    override fun toString(): String = "FurtherAhead(label=$label)"
}
