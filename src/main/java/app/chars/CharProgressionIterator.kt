/*
 * Yields the character codes from first toward last by step as Chars, and ends after returning the
 * element whose code equals last.
 */
package app.chars

public class CharProgressionIterator(first: Char, last: Char, step: Int) : CharIterator() {
    private val step: Int = step
    private val finalElement: Int = last.code
    private var hasNext: Boolean = if (step > 0) first.code <= last.code else first.code >= last.code
    private var next:Int = if (hasNext) first.code else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextChar(): Char {
        val value = next
        // Returning last clears hasNext so the following call throws; an empty progression starts
        // next at last with hasNext false, so its first call throws.
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        }
        else {
            next = value + step
        }
        return value.toChar()
    }
}
