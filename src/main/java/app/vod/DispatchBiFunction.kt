/*
 * Combines two values by kind: kind 0 joins two sets into their union, and any other kind passes
 * two Longs to MaxOfLongFunction.
 */
package app.vod

import tv.mitalin.iptv.data.MaxOfLongFunction
import java.util.function.BiFunction

class DispatchBiFunction(private val kind: Int) : BiFunction<Any?, Any?, Any?> {

    override fun apply(a: Any?, b: Any?): Any? = when (kind) {
        0 -> @Suppress("UNCHECKED_CAST") ((a as Set<Any?>) + (b as Set<Any?>))
        else -> MaxOfLongFunction.invoke(a as Long, b as Long) as Long
    }
}
