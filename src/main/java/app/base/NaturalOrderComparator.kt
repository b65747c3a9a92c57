/*
 * Compares values by their own compareTo, ascending for kind 0 and descending for every other
 * kind.
 */
package app.base

val ASCENDING: NaturalOrderComparator = NaturalOrderComparator(0)

val DESCENDING: NaturalOrderComparator = NaturalOrderComparator(1)

@Suppress("UNCHECKED_CAST")
class NaturalOrderComparator(
    private val kind: Int,
) : Comparator<Any?> {

    override fun compare(left: Any?, right: Any?): Int = when (kind) {
        0 -> (left as Comparable<Any?>).compareTo(right as Comparable<Any?>)
        else -> (right as Comparable<Any?>).compareTo(left as Comparable<Any?>)
    }

    // Returns the shared opposite instance, so a kind of 5 reverses to ASCENDING.
    override fun reversed(): Comparator<Any?> = when (kind) {
        0 -> DESCENDING
        else -> ASCENDING
    }
}
