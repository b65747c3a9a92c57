/*
 * Presents an array of enum constants as an indexed list. Lookups use each constant's ordinal
 * instead of scanning, so membership and index checks take constant time.
 */
package U0

import O0.e_2
import java.io.Serializable

class b_2(
    entries: Array<Enum<*>>
) : e_2<Enum<*>>(0), a_2, Serializable {
    val e: Array<Enum<*>> = entries

    override fun a(): Int = e.size

    // An enum belongs here only if it sits at its own ordinal
    override fun contains(element: Enum<*>): Boolean =
        e.getOrNull(element.ordinal) === element

    override fun get(index: Int): Enum<*> {
        val size = e.size
        if (index < 0 || index >= size) {
            throw IndexOutOfBoundsException("index: $index, size: $size")
        }
        return e[index]
    }

    override fun indexOf(element: Enum<*>): Int {
        val ordinal = element.ordinal
        if (e.getOrNull(ordinal) !== element) return -1
        return ordinal
    }

    /**
     * A constant can only match at its ordinal, so its last index is the same as its first.
     */
    override fun lastIndexOf(element: Enum<*>): Int = indexOf(element)
}
