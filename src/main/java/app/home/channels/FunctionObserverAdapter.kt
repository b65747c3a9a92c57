/*
 * Wraps a one-argument function as a lifecycle Observer that passes each onChanged value to it,
 * with equality and hash code taken from the wrapped function, so two adapters around one function
 * match.
 */
package app.home.channels

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserverAdapter(val kind: Int, val function: (Any?) -> Unit) : Observer<Any?>,
    FunctionAdapter {
    override fun hashCode(): Int = function.hashCode()

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && function == other.getFunctionDelegate()

    override fun getFunctionDelegate(): (Any?) -> Unit = function
}
