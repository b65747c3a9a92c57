/*
 * Runs a click action chosen by list index and always returns Unit. In mode 0 each item is a Pair
 * whose second value is the action; in any other mode each item is the action itself.
 */
package app.epg2

import kotlin.jvm.internal.Lambda

class ClickActionDispatcher(
        private val mode: Int,
        private val items: ArrayList<*>,
) : Lambda<Any>(1), (Any?) -> Any{
    override fun invoke(o1: Any?): Any {
        return when (mode) {
            0 -> {
                // An index outside items gives null from getOrNull, so nothing runs; a non-number
                // argument throws.
                val index = (o1 as Number).toInt()
                val entry = items.getOrNull(index) as Pair<*, *>?
                if (entry != null) (entry.second as (() -> Any?)?)?.invoke()
                Unit
            }
            else -> {
                val index = (o1 as Number).toInt()
                (items.getOrNull(index) as (() -> Any?)?)?.invoke()
                Unit
            }
        }
    }
}
