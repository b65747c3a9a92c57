/*
 * Orders values in one of two ways chosen by kind. Kind 0 chains the prefix comparator and, on a
 * tie, the token SelectorComparator. Any other kind treats prefix and token as two priority
 * strings and ranks plain strings against them.
 */
package app.base

@Suppress("UNCHECKED_CAST")
class FallbackComparator(
    private val prefix: Any?,
    private val kind: Int,
    private val token: Any?,
) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        // The token comparator is consulted only when prefix returns 0, so a prefix result of 3 is
        // returned as is.
        0 -> (prefix as Comparator<Any?>).compare(a, b).takeIf { it != 0 }
            ?: (token as SelectorComparator).compare(a, b)
        else -> compareStrings(a as String, b as String)
    }

    // Values matching the first token sort first, then those matching the second, then the rest alphabetically.
    private fun compareStrings(a: String, b: String): Int {
        val first = prefix as String?
        val second = token as String?
        val aFirst = a.equals(first, ignoreCase = true) || a.startsWith(first ?: "___", ignoreCase = true)
        val bFirst = b.equals(first, ignoreCase = true) || b.startsWith(first ?: "___", ignoreCase = true)
        val aSecond = a.equals(second, ignoreCase = true) || a.startsWith(second ?: "___", ignoreCase = true)
        val bSecond = b.equals(second, ignoreCase = true) || b.startsWith(second ?: "___", ignoreCase = true)
        // Matching the first string outranks matching the second. With first "news" and second
        // "sport", "News 24" vs "Sport 1" gives -1, and two non-matching values fall to a
        // case-insensitive comparison.
        if (aFirst && !bFirst) return -1
        if (!aFirst && bFirst) return 1
        if (aSecond && !bSecond) return -1
        if (!aSecond && bSecond) return 1
        return a.compareTo(b, ignoreCase = true)
    }
}
