/*
 * Search row holding just a label, printed in the same FurtherAhead form.
 */
package app.search

data class FurtherAheadRow(val label: String) : SearchRow() {
    override fun toString(): String = "FurtherAhead(label=$label)"
}
