/*
 * Function object whose behaviour is fixed by an integer flavor, with one shared instance per
 * branch in the companion.
 */
package app.search

import app.settings.DialogController

class EntryFormatter(private val flavor: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (flavor) {
            0 -> {
                // Throws ClassCastException for any argument that is not a map entry; an entry
                // "db" to 40 becomes "dbMs=40".
                val entry = p1 as Map.Entry<*, *>
                "${entry.key}Ms=${entry.value}"
            }
            else -> {
                // Any other flavor only casts the argument to DialogController and returns Unit.
                @Suppress("UNUSED_VARIABLE")
                val it = p1 as DialogController
                Unit
            }
        }
    }

    companion object {
        val ENTRY_FORMATTER = EntryFormatter(0)
        val NOOP_FORMATTER = EntryFormatter(1)
    }
}
