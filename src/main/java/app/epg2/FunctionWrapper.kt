/*
 * Wraps a no-argument function. Mode 0 runs it and returns Unit. Any other mode returns its result
 * cast to a list, and an SSL peer verification failure yields an empty list.
 */
package app.epg2

import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Lambda

class FunctionWrapper(private val function: () -> Any?, private val mode: Int) : Lambda<Any>(0),
    () -> Any {
    override fun invoke():Any {
        when (mode) {
            0 -> {
                function.invoke()
                return Unit
            }
            else -> {
                return try {
                    this.function.invoke() as List<*>
                } catch (e: SSLPeerUnverifiedException) {
                    emptyList<Any>()
                }
            }
        }
    }
}
