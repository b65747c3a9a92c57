/*
 * Wraps a one-argument function as a LiveData Observer that passes every value to it; both kind
 * branches behave alike. Equality and hash code follow the wrapped function. Two adapters around
 * the same function therefore compare equal, which lets removeObserver find one registered through
 * another wrapper.
 */
package app.epg2

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserverAdapter(
    private val function: Function1<Any?, Unit>,
    private val kind: Int,
) : Observer<Any?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> {
        return when (kind) {
            0 -> function
            else -> function
        }
    }

    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> function(value)
            else -> function(value)
        }
    }

    override fun equals(other: Any?): Boolean {
        val equals: Boolean
        // Any Observer that is also a FunctionAdapter counts as equal when its delegate equals
        // this function, whatever its class or kind.
        if (other is Observer<*> && other is FunctionAdapter) {
            val delegate = other.getFunctionDelegate()
            equals = when (kind) {
                0 -> function == delegate
                else -> function == delegate
            }
        } else {
            equals = false
        }
        return equals
    }

    override fun hashCode(): Int {
        return when (kind) {
            0 -> function.hashCode()
            else -> function.hashCode()
        }
    }
}
