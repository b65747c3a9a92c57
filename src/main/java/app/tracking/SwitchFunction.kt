/*
 * Creates a new object on each call, chosen by kind: a Mutex for 0, 2 and 4, a plain Any for 1,
 * and an empty ConcurrentHashMap for any other value. Kind 3 is the only case that uses input,
 * wrapping it through LogMessageFormatter.
 */
package app.tracking

import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function
import kotlinx.coroutines.sync.Mutex
import tv.mitalin.iptv.data.LazyValueHolder
import tv.mitalin.iptv.data.LogMessageFormatter

class SwitchFunction(val kind: Int) : Function<Any?, Any?> {
  override fun apply(input: Any?): Any? =
      when (kind) {
        0 -> Mutex()
        1 -> Any()
        2 -> Mutex()
        3 ->
            LogMessageFormatter.wrapAsPlainText(input) as
                LazyValueHolder
        4 -> Mutex()
        else -> ConcurrentHashMap<Any, Any>()
      }
}
