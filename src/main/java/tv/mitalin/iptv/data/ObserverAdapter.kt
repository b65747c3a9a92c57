/*
 * Adapts a one-argument lambda into a LiveData Observer whose equality and hash follow the wrapped
 * lambda.
 */
package tv.mitalin.iptv.data

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverAdapter(
    private val callback: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {

    override fun onChanged(value: Any?) {
        callback(value)
    }

    override fun equals(obj: Any?): Boolean {
        val other = obj as? FunctionAdapter
        // Any Observer that is also a FunctionAdapter with the same delegate counts as equal.
        return obj is Observer<*> && other != null && callback == other.functionDelegate
    }

    override fun hashCode(): Int = callback.hashCode()

    override fun getFunctionDelegate(): Function<*> = callback
}
