/*
 * Closed range of characters on top of CharProgression: all empty ranges are equal and hash to -1,
 * and other ranges compare and hash by first and last.
 */
package app.chars

public class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive) {

    override fun equals(other: Any?): Boolean =
        other is CharRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * first.code + last.code

    override fun toString(): String = "$first..$last"

    public companion object {
        /**
         * Start code 1 after end code 0 makes this range empty.
         */
        public val EMPTY: CharRange = CharRange(1.toChar(), 0.toChar())
    }
}
